package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * Paging of a list: the page, its size, the total and the url of the next page.
 */
@Parcel
public class Pagination {
    @SerializedName("page")
    protected int page;
    @SerializedName("limit")
    protected int limit;
    @SerializedName("total")
    protected int totalSize;
    @SerializedName("url")
    protected Url url;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    /**
     * The next page's link, or none on the last page.
     */
    public boolean hasNextPage() {
        return url != null && url.next != null && !url.next.isEmpty();
    }

    /**
     * The links of the pages around this one.
     */
    @Parcel
    public static class Url {
        @SerializedName("next")
        protected String next;

        public String getNext() {
            return next;
        }

        public void setNext(String next) {
            this.next = next;
        }
    }
}
