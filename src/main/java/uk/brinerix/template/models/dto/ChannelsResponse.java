/*
 * One page of channel assets: the Contents served under "data" and the Pagination object beside
 * them; Parceler lets the page pass between screens, and either field is null when its key is
 * missing.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class ChannelsResponse {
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
}
