/*
 * Holds one subscription as Gson reads it, together with its plan's headline, price, interval and
 * gateways. Each field comes from the JSON key in its SerializedName, and an absent key leaves it
 * null, or 0 for price. The status arrives as free text; isActive turns it into a STATUS through
 * STATUS.getStatus and counts three of the values as active. Dates and the trial end stay as the
 * strings the JSON gives and are not parsed here.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import org.parceler.Parcel;

/**
 * A subscription of the account: its plan, status, gateway and trial end (in seconds). It carries
 * its plan's details too, so that a plan no longer offered still shows among the plans.
 */
@Parcel
public class Subscriptions implements GenericSubscription {
    @SerializedName("id")
    protected String id;
    @SerializedName("headline")
    protected String headline;
    @SerializedName("currency")
    protected String currency;
    @SerializedName("formatted_price")
    protected String formattedPrice;
    @SerializedName("plan_interval")
    protected String planInterval;
    /**
     * The numeric price. The display text comes separately in formattedPrice, and the currency
     * comes in currency.
     */
    @SerializedName("price")
    protected float price;
    @SerializedName("payment_gateways")
    protected List<AvailableSubscriptionsResponse.PaymentGateways> paymentGateways;
    @SerializedName("plan_id")
    protected String planId;
    @SerializedName("plan_name")
    protected String planName;
    /**
     * Raw status text. Read it through isActive or STATUS.getStatus, which match it ignoring case.
     */
    @SerializedName("status")
    protected String subscriptionStatus;
    /**
     * The one gateway this subscription was paid through, as a single string, unlike the list in
     * paymentGateways.
     */
    @SerializedName("payment_gateway")
    protected String paymentGateway;
    @SerializedName("trial_end_time")
    protected String trialEndTime;
    @SerializedName("expiration_date")
    protected String expirationDate;
    @SerializedName("product_id")
    protected String productId;
    @SerializedName("subscription_token")
    protected String subscriptionToken;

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

    public String getPlanInterval() {
        return planInterval;
    }

    public void setPlanInterval(String planInterval) {
        this.planInterval = planInterval;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * The plan's gateways; none listed: none.
     */
    public List<AvailableSubscriptionsResponse.PaymentGateways> getPaymentGateways() {
        // A null list (key absent) becomes a new empty list on each call, so adding to that list
        // changes nothing stored here. A present list is returned itself.
        return paymentGateways != null ? paymentGateways : new ArrayList<>();
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public void setPaymentGateway(String paymentGateway) {
        this.paymentGateway = paymentGateway;
    }

    public String getTrialEndTime() {
        return trialEndTime;
    }

    public void setTrialEndTime(String trialEndTime) {
        this.trialEndTime = trialEndTime;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSubscriptionToken() {
        return subscriptionToken;
    }

    public void setSubscriptionToken(String subscriptionToken) {
        this.subscriptionToken = subscriptionToken;
    }

    /**
     * Active while the status is active, in trial or pending its cancelation.
     */
    public boolean isActive() {
        // Example: "Trial" matches TRIAL ignoring case and gives true. "canceled", "expired", null
        // or any other text gives false.
        STATUS status = STATUS.getStatus(subscriptionStatus);
        return status == STATUS.ACTIVE || status == STATUS.TRIAL || status == STATUS.PENDING_CANCELATION;
    }

    public boolean isSubscriptionActive() {
        // Returns exactly isActive's result.
        return isActive();
    }

    public enum STATUS {
        ACTIVE("active"),
        TRIAL("trial"),
        PENDING_CANCELATION("pending_cancelation"),
        CANCELED("canceled"),
        EXPIRED("expired"),
        /**
         * UNKNOWN holds the empty string but is skipped when matching, so an empty status still
         * reaches UNKNOWN through the fallback.
         */
        UNKNOWN("");

        private final String value;

        STATUS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Unknown or missing text gives UNKNOWN.
         */
        public static STATUS getStatus(String value) {
            // Walks the constants in declaration order and returns the first whose value equals
            // the text ignoring case. equalsIgnoreCase is false for null, so null falls through to
            // UNKNOWN.
            for (STATUS status : values()) {
                if (status != UNKNOWN && status.value.equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
