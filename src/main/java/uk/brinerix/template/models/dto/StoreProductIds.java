package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

import java.util.ArrayList;
import java.util.List;

@Parcel
public class StoreProductIds {
    @SerializedName("product_id")
    protected String productId;
    @SerializedName("product_type")
    protected String productType;
    @SerializedName("payment_gateways")
    protected List<AvailableSubscriptionsResponse.PaymentGateways> paymentGateways;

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

    /**
     * The gateways that sell this product, an empty list when there are none.
     */
    public List<AvailableSubscriptionsResponse.PaymentGateways> getPaymentGateways() {
        return paymentGateways != null ? paymentGateways : new ArrayList<>();
    }

    public void setPaymentGateways(List<AvailableSubscriptionsResponse.PaymentGateways> paymentGateways) {
        this.paymentGateways = paymentGateways;
    }

    /**
     * The Google Play gateway that sells this product, null when it is not sold there.
     */
    public AvailableSubscriptionsResponse.PaymentGateways getGooglePlayGateway() {
        return AvailableSubscriptionsResponse.PaymentGateways.findGooglePlay(paymentGateways);
    }
}
