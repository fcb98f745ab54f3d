package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class AssetEntitlementResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public boolean isEntitled() {
        return data != null && data.isEntitled();
    }

    @Parcel
    public static class Data {
        @SerializedName("entitled")
        protected boolean entitled;
        @SerializedName("asset_id")
        protected String assetId;

        public boolean isEntitled() {
            return entitled;
        }

        public void setEntitled(boolean entitled) {
            this.entitled = entitled;
        }

        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }
    }
}
