package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * A subscription of the account: its plan, status, gateway and trial end (in seconds).
 */
@Parcel
public class Subscriptions {
    @SerializedName("plan_id")
    protected String planId;
    @SerializedName("plan_name")
    protected String planName;
    @SerializedName("status")
    protected String subscriptionStatus;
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
        STATUS status = STATUS.getStatus(subscriptionStatus);
        return status == STATUS.ACTIVE || status == STATUS.TRIAL || status == STATUS.PENDING_CANCELATION;
    }

    public enum STATUS {
        ACTIVE("active"),
        TRIAL("trial"),
        PENDING_CANCELATION("pending_cancelation"),
        CANCELED("canceled"),
        EXPIRED("expired"),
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
            for (STATUS status : values()) {
                if (status != UNKNOWN && status.value.equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
