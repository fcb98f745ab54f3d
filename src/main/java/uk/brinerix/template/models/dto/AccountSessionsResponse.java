/*
 * Holds the sessions list that Gson parses from the JSON key "data", one Data entry per session
 * with its keyed fields. Both classes carry @Parcel, so Parceler can wrap them as Parcelables. A
 * key missing from the JSON leaves its field at the Java default: null for the list and the
 * strings, 0 for id and lastActivity.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * The devices signed in to the account.
 */
@Parcel
public class AccountSessionsResponse {
    /**
     * Null, not an empty list, when the response has no "data" key, so reading the list's size
     * through getData() then throws NullPointerException.
     */
    @SerializedName("data")
    protected List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    @Parcel
    public static class Data {
        @SerializedName("id")
        protected int id;
        @SerializedName("auth_token")
        protected String authToken;
        @SerializedName("device_type")
        protected String deviceType;
        @SerializedName("device_name")
        protected String deviceName;
        /**
         * A long, so numbers above 2147483647 parse without overflow; this code fixes no unit for
         * the value.
         */
        @SerializedName("last_activity")
        protected long lastActivity;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getAuthToken() {
            return authToken;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public long getLastActivity() {
            return lastActivity;
        }

        public void setLastActivity(long lastActivity) {
            this.lastActivity = lastActivity;
        }
    }
}
