/*
 * Reads the answer to a url lookup: under "data" sit the url, an app code and an expiration date.
 * The expiration is a boxed Long, so it is null, not 0, when the key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class UrlInfoResponse {
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Parcel
    public static class Data {
        @SerializedName("url")
        protected String url;
        @SerializedName("app_code")
        protected String appCode;
        /**
         * Boxed so that callers can tell an absent expiration (null) from zero. Unboxing a null
         * into a long throws NullPointerException.
         */
        @SerializedName("expiration_date")
        protected Long expirationDate;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getAppCode() {
            return appCode;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public Long getExpiration_date() {
            return expirationDate;
        }

        public void setExpiration_date(Long expirationDate) {
            this.expirationDate = expirationDate;
        }
    }
}
