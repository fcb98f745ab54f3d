/*
 * Holds one page of contents: the "data" array becomes the list, and "pagination" describes the
 * paging. Pagination.hasNextPage tells whether another page can be asked for. If either key is
 * missing, its field stays null.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class PlaylistAssetsResponse {
    @SerializedName("data")
    protected List<Contents> contents;
    @SerializedName("pagination")
    protected Pagination pagination;

    public List<Contents> getContents() {
        return contents;
    }

    public void setContents(List<Contents> contents) {
        this.contents = contents;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }
}
