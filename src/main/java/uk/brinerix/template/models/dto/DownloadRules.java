/*
 * Holds the download settings from the API, each field bound to a JSON key by Gson and made
 * parcelable by Parceler, plus a period derived from the expiration days. When no rules are at
 * hand, callers share one instance that is created on the first request with every number 0 and
 * every flag false.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class DownloadRules {
    /**
     * Read from the key max_downloads.
     */
    @SerializedName("max_downloads")
    protected int maxAssets;
    @SerializedName("expiration_days")
    protected int expirationDays;
    @SerializedName("wifi_only")
    protected boolean isWifiOnly;
    @SerializedName("enabled_subtitles")
    protected boolean isEnabledSubtitles;
    @SerializedName("auto_delete_after_watched")
    protected boolean isAutoDeleteAfterWatched;

    public int getMaxAssets() {
        return maxAssets;
    }

    public void setMaxAssets(int maxAssets) {
        this.maxAssets = maxAssets;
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

    public boolean isEnabledSubtitles() {
        return isEnabledSubtitles;
    }

    public boolean isAutoDeleteAfterWatched() {
        return isAutoDeleteAfterWatched;
    }

    /**
     * How long a download lasts: its expiration days in milliseconds (0: no limit).
     */
    public long getMaxPeriodInMilliseconds() {
        // The 24L makes the whole product a long: 30 days gives 2,592,000,000 ms, which is beyond
        // the int range and would have wrapped in int arithmetic.
        return expirationDays * 24L * 60 * 60 * 1000;
    }

    private static DownloadRules downloadRulesDefaultInstance;

    /**
     * The rules used while the settings name none.
     */
    public static DownloadRules getDownloadRulesDefaultInstance() {
        // The instance is created only on the first call, and later calls return the same object,
        // so a setter used on it changes the defaults for every caller.
        if (downloadRulesDefaultInstance == null) {
            downloadRulesDefaultInstance = new DownloadRules();
        }
        return downloadRulesDefaultInstance;
    }
}
