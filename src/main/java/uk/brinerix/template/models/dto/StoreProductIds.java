package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class StoreProductIds {
    @SerializedName("product_id")
    protected String productId;
    @SerializedName("product_type")
    protected String productType;
    @SerializedName("google_play")
    protected Gateway googlePlayGateway;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public Gateway getGooglePlayGateway() {
        return googlePlayGateway;
    }

    public void setGooglePlayGateway(Gateway googlePlayGateway) {
        this.googlePlayGateway = googlePlayGateway;
    }

    @Parcel
    public static class Gateway {
        @SerializedName("gateway")
        protected String gateway;
        @SerializedName("store_product_id")
        protected String storeProductId;

        public String getGateway() {
            return gateway;
        }

        public void setGateway(String gateway) {
            this.gateway = gateway;
        }

        public String getStoreProductId() {
            return storeProductId;
        }

        public void setStoreProductId(String storeProductId) {
            this.storeProductId = storeProductId;
        }
    }
}
