package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class DownloadRules {
    @SerializedName("max_downloads")
    protected int maxDownloads;
    @SerializedName("expiration_days")
    protected int expirationDays;
    @SerializedName("wifi_only")
    protected boolean isWifiOnly;

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public void setMaxDownloads(int maxDownloads) {
        this.maxDownloads = maxDownloads;
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
    }

    public boolean isWifiOnly() {
        return isWifiOnly;
    }

    public void setWifiOnly(boolean isWifiOnly) {
        this.isWifiOnly = isWifiOnly;
    }

    private static DownloadRules downloadRulesDefaultInstance;

    /**
     * The rules used while the settings name none.
     */
    public static DownloadRules getDownloadRulesDefaultInstance() {
        if (downloadRulesDefaultInstance == null) {
            downloadRulesDefaultInstance = new DownloadRules();
        }
        return downloadRulesDefaultInstance;
    }
}
