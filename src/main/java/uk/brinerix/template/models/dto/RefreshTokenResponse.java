/*
 * Holds the result of a token refresh as Gson reads it: the new auth token, its expiry and the
 * cache keys. Unlike most responses here, it carries no Parcel annotation. The code and success
 * values are kept as text, and nothing checks what they contain.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A new session token and its expiry, with the cache keys that go with it.
 */
public class RefreshTokenResponse {
    @SerializedName("code")
    protected String code;
    @SerializedName("success")
    protected String success;
    @SerializedName("auth_token")
    protected String authToken;
    /**
     * If the key is missing this stays 0. The code here does not convert the value or set its
     * unit.
     */
    @SerializedName("auth_expires")
    protected long authExpires;
    @SerializedName("cache_keys")
    protected List<CacheKeys> cacheKeys;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public long getAuthExpires() {
        return authExpires;
    }

    public void setAuthExpires(long authExpires) {
        this.authExpires = authExpires;
    }

    public List<CacheKeys> getCacheKeys() {
        return cacheKeys;
    }

    public void setCacheKeys(List<CacheKeys> cacheKeys) {
        this.cacheKeys = cacheKeys;
    }
}
