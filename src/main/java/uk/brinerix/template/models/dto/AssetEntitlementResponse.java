/*
 * Parses the entitlement entries for an asset from the JSON key "data" with Gson, and Parceler can
 * wrap both classes through @Parcel; the outer isEntitled() decides only from whether that list
 * holds any entries.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class AssetEntitlementResponse {
    @SerializedName("data")
    protected List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * Entitled when the account holds an entitlement to the asset; none means not entitled.
     */
    public boolean isEntitled() {
        // The per-item entitled flags are not read here: a null or empty list gives false, and a
        // list with one or more entries gives true.
        return data != null && !data.isEmpty();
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
