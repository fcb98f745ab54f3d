/*
 * Reads a playback answer: under "data" sit the stream to play, an asset screen and a download
 * expiration time kept as text. getId reaches through to the stream, so callers need not
 * null-check it first.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class VideoInfoResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Parcel
    public static class Data {
        @SerializedName("stream")
        protected VideoInfo stream;
        @SerializedName("screen")
        protected AssetScreen screen;
        /**
         * Kept as the raw string from the JSON; nothing here parses it into a time.
         */
        @SerializedName("download_expiration_time")
        protected String downloadExpirationTime;

        public VideoInfo getStream() {
            return stream;
        }

        public void setStream(VideoInfo stream) {
            this.stream = stream;
        }

        /**
         * The id of the stream, null without one.
         */
        public String getId() {
            // Returns null when "stream" is absent. A present stream gives its id, which starts as
            // an empty string in VideoInfo when the JSON gives none.
            return stream != null ? stream.getId() : null;
        }

        public AssetScreen getScreen() {
            return screen;
        }

        public void setScreen(AssetScreen screen) {
            this.screen = screen;
        }

        public String getDownloadExpirationTime() {
            return downloadExpirationTime;
        }

        public void setDownloadExpirationTime(String downloadExpirationTime) {
            this.downloadExpirationTime = downloadExpirationTime;
        }
    }
}
