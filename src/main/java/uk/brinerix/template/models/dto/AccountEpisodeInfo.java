/*
 * Per-episode account data that Gson reads from the asset_id, is_download_enabled, is_entitled and
 * bookmark keys, made parcelable by Parceler. The two flags are Boolean objects, so a key missing
 * from the JSON leaves them null, while bookmark is a primitive int that stays 0.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public final class AccountEpisodeInfo {
    @SerializedName("asset_id")
    protected String assetId;
    @SerializedName("is_download_enabled")
    protected Boolean isDownloadEnabled;
    @SerializedName("is_entitled")
    protected Boolean isEntitled;
    @SerializedName("bookmark")
    protected int bookmark;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public Boolean getIsDownloadEnabled() {
        return isDownloadEnabled;
    }

    public void setIsDownloadEnabled(Boolean isDownloadEnabled) {
        this.isDownloadEnabled = isDownloadEnabled;
    }

    public Boolean getIsEntitled() {
        return isEntitled;
    }

    public void setIsEntitled(Boolean isEntitled) {
        this.isEntitled = isEntitled;
    }

    public int getBookmark() {
        return bookmark;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }
}
