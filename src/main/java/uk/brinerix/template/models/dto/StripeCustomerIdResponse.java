/*
 * Reads a response whose "data" object holds the payment provider's key under "stripe_key".
 * getData is null when "data" is absent, and getStripeKey is null when that key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class StripeCustomerIdResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The key that the payment provider's client takes cards with.
     */
    @Parcel
    public static class Data {
        @SerializedName("stripe_key")
        protected String stripeKey;

        public String getStripeKey() {
            return stripeKey;
        }

        public void setStripeKey(String stripeKey) {
            this.stripeKey = stripeKey;
        }
    }
}
