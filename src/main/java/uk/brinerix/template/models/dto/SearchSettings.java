package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class SearchSettings {
    @SerializedName("type")
    protected String searchType;
    @SerializedName("filters")
    protected List<String> filters;
    @SerializedName("assets")
    protected List<String> assets;

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public List<String> getAssets() {
        return assets;
    }

    public void setAssets(List<String> assets) {
        this.assets = assets;
    }

    public SearchType getSearchTypeEnum() {
        return "advanced".equalsIgnoreCase(searchType) ? SearchType.ADVANCED : SearchType.NORMAL;
    }

    public enum SearchType {
        NORMAL,
        ADVANCED
    }
}
