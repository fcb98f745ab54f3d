/*
 * Maps the server's list of subscription plans onto objects that Gson fills from the keys in their
 * @SerializedName annotations and that Parceler can carry between screens. The answer holds a list
 * of plans, each plan holds the payment gateways it can be bought through, and each gateway holds
 * its own product ids. A plan finds its Google Play gateway by handing its gateway list to the
 * static search in the gateway class, which compares gateway names with the shared GOOGLE_PLAY
 * constant. Apart from that search the classes only hold values, so a field is null, or 0 for
 * numbers, when the answer lacks its key.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * The plans on sale and the payment gateways of each.
 */
@Parcel
public class AvailableSubscriptionsResponse {
    /**
     * The plans in the order served; null, not empty, when the answer has no "data" key.
     */
    @SerializedName("data")
    protected List<SubscriptionData> data;

    public List<SubscriptionData> getData() {
        return data;
    }

    public void setData(List<SubscriptionData> data) {
        this.data = data;
    }

    /**
     * The gateway name findGooglePlay looks for, compared ignoring case: "Google Play" and "GOOGLE
     * PLAY" match, but a different spelling such as "google_play" does not.
     */
    public static final String GOOGLE_PLAY = "google play";

    /**
     * One plan; the text to show comes ready made in formattedPrice, while price keeps the bare
     * number and currency its code.
     */
    @Parcel
    public static class SubscriptionData implements GenericSubscription {
        @SerializedName("id")
        protected String id;
        @SerializedName("headline")
        protected String headline;
        @SerializedName("currency")
        protected String currency;
        @SerializedName("formatted_price")
        protected String formattedPrice;
        @SerializedName("plan_name")
        protected String planName;
        @SerializedName("plan_interval")
        protected String planInterval;
        @SerializedName("plan_id")
        protected String planId;
        @SerializedName("price")
        protected float price;
        @SerializedName("description")
        protected String description;
        /**
         * May be null or hold null entries; the Google Play search below accepts both.
         */
        @SerializedName("payment_gateways")
        protected List<PaymentGateways> paymentGateways;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getHeadline() {
            return headline;
        }

        public void setHeadline(String headline) {
            this.headline = headline;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getPlanName() {
            return planName;
        }

        public void setPlanName(String planName) {
            this.planName = planName;
        }

        public String getPlanInterval() {
            return planInterval;
        }

        public void setPlanInterval(String planInterval) {
            this.planInterval = planInterval;
        }

        public String getPlanId() {
            return planId;
        }

        public void setPlanId(String planId) {
            this.planId = planId;
        }

        public float getPrice() {
            return price;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List<PaymentGateways> getPaymentGateways() {
            return paymentGateways;
        }

        public void setPaymentGateways(List<PaymentGateways> paymentGateways) {
            this.paymentGateways = paymentGateways;
        }

            /**
             * The Google Play gateway of this plan, if it is sold there.
             */
            public PaymentGateways getGooglePlayPaymentGateway() {
                // Keeps no copy of the result: each call searches the current list again, so a
                // later setPaymentGateways changes what it returns.
                return PaymentGateways.findGooglePlay(paymentGateways);
            }
    }

    @Parcel
    public static class PaymentGateways {
        @SerializedName("gateway")
        protected String gateway;
        @SerializedName("product_id")
        protected String productId;
        @SerializedName("store_product_id")
        protected String storeProductId;

        public String getGateway() {
            return gateway;
        }

        public void setGateway(String gateway) {
            this.gateway = gateway;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getStoreProductId() {
            return storeProductId;
        }

        public void setStoreProductId(String storeProductId) {
            this.storeProductId = storeProductId;
        }

        /**
         * The Google Play gateway among the given ones, null when none is.
         */
        public static PaymentGateways findGooglePlay(List<PaymentGateways> paymentGateways) {
            // A null list counts as empty and gives null.
            if (paymentGateways != null) {
                for (PaymentGateways gateway : paymentGateways) {
                    // Null entries are skipped, and the constant is the receiver, so a gateway
                    // with no name is simply no match; the first match wins, so for gateways
                    // "web", "Google Play", "google play" the second one is returned.
                    if (gateway != null && GOOGLE_PLAY.equalsIgnoreCase(gateway.getGateway())) {
                        return gateway;
                    }
                }
            }
            return null;
        }
    }
}
