package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * A playlist: its assets and the paging of the rest.
 */
@Parcel
public class Playlist {
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    @SerializedName("asset_type")
    protected String assetType;
    @SerializedName("size")
    protected int size;
    @SerializedName("view_all_filter")
    protected String viewAllFilter;
    @SerializedName("contents")
    protected List<Contents> contents;
    @SerializedName("pagination")
    protected Pagination pagination;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getViewAllFilter() {
        return viewAllFilter;
    }

    public void setViewAllFilter(String viewAllFilter) {
        this.viewAllFilter = viewAllFilter;
    }

    public List<Contents> getContents() {
        return contents;
    }

    public void setContents(List<Contents> contents) {
        this.contents = contents;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public ViewAllFilter getViewAllFilterEnum() {
        return ViewAllFilter.getByValue(viewAllFilter);
    }

    public enum ViewAllFilter {
        NONE("none"),
        TABS("tabs"),
        COMBO_BOX("combo_box"),
        NOT_DEFINED("");

        private final String value;

        ViewAllFilter(String value) {
            this.value = value;
        }

        /**
         * Unknown or missing text gives NOT_DEFINED.
         */
        public static ViewAllFilter getByValue(String value) {
            for (ViewAllFilter filter : values()) {
                if (filter != NOT_DEFINED && filter.value.equalsIgnoreCase(value)) {
                    return filter;
                }
            }
            return NOT_DEFINED;
        }
    }
}
