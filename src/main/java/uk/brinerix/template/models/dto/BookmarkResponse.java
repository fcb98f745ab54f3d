/*
 * Wraps the single Bookmark served under "data"; null when the answer has no such key.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

public class BookmarkResponse {
    @SerializedName("data")
    protected Bookmark data;

    public Bookmark getData() {
        return data;
    }

    public void setData(Bookmark data) {
        this.data = data;
    }
}
