/*
 * Holds one sign-in option that Gson fills from four keyed strings and Parceler can wrap through
 * @Parcel; its getters and setters pass the values through unchanged.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * A way to sign in that the settings offer, such as username and password or a social network.
 */
@Parcel
public class AuthenticationProvider {
    @SerializedName("provider")
    protected String provider;
    /**
     * The type and the endpoint stay raw strings; this class neither checks the type against a
     * fixed set nor validates the endpoint as a URL.
     */
    @SerializedName("auth_type")
    protected String authType;
    @SerializedName("auth_endpoint")
    protected String authEndpoint;
    @SerializedName("name")
    protected String name;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public void setAuthEndpoint(String authEndpoint) {
        this.authEndpoint = authEndpoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
