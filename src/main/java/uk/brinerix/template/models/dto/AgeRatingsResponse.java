/*
 * Wraps the JSON "data" array as AgeRating items for Gson and Parceler; the list stays null when
 * the key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class AgeRatingsResponse {
    @SerializedName("data")
    protected List<AgeRating> data;

    public List<AgeRating> getData() {
        return data;
    }

    public void setData(List<AgeRating> data) {
        this.data = data;
    }
}
