package uk.brinerix.template.models.dto;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import com.google.gson.annotations.SerializedName;

/**
 * Where an asset was left: its id and the position in seconds. Offline ones are kept for
 * the downloads. Stored per asset and profile: uniqueId joins the asset id and the profile id
 * when a profile is set.
 */
@Entity(tableName = "bookmarks")
public class Bookmark {
    @PrimaryKey
    @ColumnInfo(name = "unique_id")
    protected long uniqueId;
    @SerializedName("asset_id")
    @ColumnInfo(name = "asset_id")
    protected int assetId;
    @SerializedName("bookmark")
    @ColumnInfo(name = "bookmark")
    protected long bookmark;
    @SerializedName("status")
    @ColumnInfo(name = "status")
    protected String status;
    @ColumnInfo(name = "profile_id")
    protected int profileId;
    @SerializedName("offline")
    @ColumnInfo(name = "offline")
    protected boolean offline;

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public long getBookmark() {
        return bookmark;
    }

    public void setBookmark(long bookmark) {
        this.bookmark = bookmark;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Bookmark() {
    }

    /**
     * A bookmark of the given profile (0 or less for none), keyed as the stored ones are.
     */
    @Ignore
    public Bookmark(long bookmark, String status, String assetId, int profileId, boolean offline) {
        this.bookmark = bookmark;
        this.status = status;
        this.assetId = Integer.parseInt(assetId);
        this.profileId = profileId;
        this.offline = offline;
        this.uniqueId = profileId > 0 ? Long.parseLong("" + this.assetId + profileId) : this.assetId;
    }

    @Ignore
    public Bookmark(int bookmark, String status, String assetId, int profileId, boolean offline) {
        this((long) bookmark, status, assetId, profileId, offline);
    }
}
