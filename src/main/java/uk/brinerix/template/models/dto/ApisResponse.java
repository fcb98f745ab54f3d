/*
 * Holds the JSON "data" array as Api items for Gson and Parceler; an absent key leaves the list
 * null.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class ApisResponse {
    @SerializedName("data")
    protected List<Api> data;

    public List<Api> getData() {
        return data;
    }

    public void setData(List<Api> data) {
        this.data = data;
    }
}
