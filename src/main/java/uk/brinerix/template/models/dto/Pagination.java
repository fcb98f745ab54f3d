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
    protected int total;
    @SerializedName("url")
    protected String url;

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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The next page's link, or none on the last page.
     */
    public boolean hasNextPage() {
        return url != null && !url.isEmpty();
    }
}
