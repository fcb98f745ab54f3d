/*
 * Built through its one constructor with both values, then written out by Gson; the boxed Long and
 * Integer are what let either value be null.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a bookmark: the position, and the stream to release (left out when null).
 */
public class BookmarkBodyRequest {
    @SerializedName("bookmark")
    protected Long bookmark;
    /**
     * Integer rather than int, so a body that only carries a position can pass null here.
     */
    @SerializedName("release_stream")
    protected Integer releaseStream;

    public Long getBookmark() {
        return bookmark;
    }

    public void setBookmark(Long bookmark) {
        this.bookmark = bookmark;
    }

    public Integer getReleaseStream() {
        return releaseStream;
    }

    public void setReleaseStream(Integer releaseStream) {
        this.releaseStream = releaseStream;
    }

    public BookmarkBodyRequest(Long bookmark, Integer releaseStream) {
        this.bookmark = bookmark;
        this.releaseStream = releaseStream;
    }
}
