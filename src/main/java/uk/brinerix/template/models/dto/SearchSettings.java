/*
 * Holds the search options read from JSON: the kind of search, and string lists under "filters"
 * and "assets". Any absent key leaves its field null, so both lists and the type can be null.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class SearchSettings {
    @SerializedName("type")
    protected SearchType searchType;
    @SerializedName("filters")
    protected List<String> filters;
    @SerializedName("assets")
    protected List<String> assets;

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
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

    /**
     * The plain search, or the one with filters; unknown text reads as none.
     */
    public enum SearchType {
        /**
         * Gson matches the JSON text against these SerializedName values rather than the constant
         * names, so "normal" gives NORMAL and "advanced" gives ADVANCED.
         */
        @SerializedName("normal")
        NORMAL,
        @SerializedName("advanced")
        ADVANCED
    }
}
