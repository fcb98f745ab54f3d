package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Where an asset was left: its id and the position in seconds. Offline ones are kept for
 * the downloads.
 */
public class Bookmark {
    @SerializedName("asset_id")
    protected int assetId;
    @SerializedName("bookmark")
    protected long bookmark;
    @SerializedName("offline")
    protected boolean offline;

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

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Bookmark() {
    }

    public Bookmark(int assetId, long bookmark, boolean offline) {
        this.assetId = assetId;
        this.bookmark = bookmark;
        this.offline = offline;
    }
}
