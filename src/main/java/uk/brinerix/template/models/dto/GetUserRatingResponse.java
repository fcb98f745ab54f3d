/*
 * Maps a user's rating answer: a "data" object holding the integer rating and the asset id as a
 * string, both read by Gson and both parcelable through Parceler.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class GetUserRatingResponse {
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
        /**
         * When the JSON has no rating key, the field keeps Java's default of 0.
         */
        @SerializedName("rating")
        protected int rating;
        @SerializedName("asset_id")
        protected String assetId;

        public int getRating() {
            return rating;
        }

        public void setRating(int rating) {
            this.rating = rating;
        }

        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }
    }
}
