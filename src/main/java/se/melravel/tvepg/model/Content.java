package se.melravel.tvepg.model;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel of the TV guide, as the EPG api gives it, with its programmes.
 */
public class Content {
    @SerializedName("id")
    protected long id;
    @SerializedName("name")
    protected String name = "";
    @SerializedName("image")
    protected Image image;
    @SerializedName("video")
    protected Video video;
    @SerializedName("age_rating")
    protected List<AgeRating> ageRating;
    @SerializedName("genres")
    protected List<Genre> genres = new ArrayList<>();
    @SerializedName("scheduling")
    protected List<ScheduleData> scheduling = new ArrayList<>();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public Video getVideo() {
        return video;
    }

    public List<AgeRating> getAgeRating() {
        return ageRating;
    }

    public List<Genre> getGenres() {
        return genres == null ? new ArrayList<>() : genres;
    }

    public List<ScheduleData> getScheduling() {
        return scheduling == null ? new ArrayList<>() : scheduling;
    }

    /**
     * An image: its url.
     */
    public static class Image {
        @SerializedName("url")
        protected String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * The channel's live video: its stream.
     */
    public static class Video {
        @SerializedName("streams")
        protected Streams streams;

        public Streams getStreams() {
            return streams;
        }
    }

    /**
     * The live stream of a channel: its id.
     */
    public static class Streams {
        @SerializedName("id")
        protected String id;

        public String getId() {
            return id;
        }
    }

    /**
     * The age rating of a channel in one country, with its level.
     */
    public static class AgeRating {
        @SerializedName("country_code")
        protected String countryCode;
        @SerializedName("level")
        protected int level;

        public String getCountryCode() {
            return countryCode;
        }

        public int getLevel() {
            return level;
        }
    }
}
