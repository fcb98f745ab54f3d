/*
 * Holds a profile's subscriptions, read from the JSON "data" array. getData and getSubscriptions
 * return the same list object, so a change made through one shows in the other.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class ProfileSubscriptionsResponse {
    @SerializedName("data")
    protected List<Subscriptions> data;

    public List<Subscriptions> getData() {
        return data;
    }

    public void setData(List<Subscriptions> data) {
        this.data = data;
    }

    /**
     * The subscriptions (the data).
     */
    public List<Subscriptions> getSubscriptions() {
        return data;
    }
}
