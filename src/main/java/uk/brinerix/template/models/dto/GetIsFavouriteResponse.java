/*
 * Maps the API's favourite check, a "data" object with one is_favourite flag, and reads that flag
 * through a null-safe shortcut.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class GetIsFavouriteResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * A missing "data" object or a missing is_favourite key gives false instead of failing.
     */
    public boolean isFavourite() {
        return data != null && data.isFavourite();
    }

    @Parcel
    public static class Data {
        @SerializedName("is_favourite")
        protected boolean favourite;

        public boolean isFavourite() {
            return favourite;
        }

        public void setFavourite(boolean favourite) {
            this.favourite = favourite;
        }
    }
}
