/*
 * Maps a page of episodes, made of the "data" list and its pagination, and looks episodes up by
 * id, falling back to the first episode when the id is not found.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class EpisodesResponse {
    @SerializedName("data")
    protected List<Contents> data;
    @SerializedName("pagination")
    protected Pagination pagination;

    public List<Contents> getData() {
        return data;
    }

    public void setData(List<Contents> data) {
        this.data = data;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * The episode with the id, or null.
     */
    public Contents getEpisode(int episodeId) {
        // A null list and null entries are skipped, and when ids repeat the earliest match wins.
        if (data != null) {
            for (Contents episode : data) {
                if (episode != null && episode.getId() == episodeId) {
                    return episode;
                }
            }
        }
        return null;
    }

    /**
     * The episode with the id, else the first one.
     */
    public Contents getEpisodeByIdOrFirst(int episodeId) {
        Contents episode = getEpisode(episodeId);
        // For ids [3, 7], asking for 9 returns the episode with id 3. A null or empty list returns
        // null, and a null first entry is returned as it is.
        return episode != null || data == null || data.isEmpty() ? episode : data.get(0);
    }
}
