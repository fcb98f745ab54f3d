/*
 * The cache keys served under "data", in served order; null when the answer has no such key.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class CacheKeysResponse {
    @SerializedName("data")
    protected List<CacheKeys> data;

    public List<CacheKeys> getData() {
        return data;
    }

    public void setData(List<CacheKeys> data) {
        this.data = data;
    }
}
