package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * How a widget or screen lays its items out: orientation, grid, ratio and what each shows.
 */
@Parcel
public class Layout {
    @SerializedName("id")
    protected int id;
    @SerializedName("type")
    protected String type;
    @SerializedName("layout_type")
    protected String layoutType;
    @SerializedName("orientation")
    protected String orientation;
    @SerializedName("columns")
    protected int columns;
    @SerializedName("rows")
    protected int rows;
    @SerializedName("assets_format_ratio")
    protected float assetsFormatRatio;
    @SerializedName("asset_description_size")
    protected String assetDescriptionSize;
    @SerializedName("metadata_position")
    protected String metadataPosition;
    @SerializedName("image_resize_type")
    protected String imageResizeType;
    @SerializedName("element_horizontal_spacing")
    protected int elementHorizontalSpacing;
    @SerializedName("element_vertical_spacing")
    protected int elementVerticalSpacing;
    @SerializedName("number_max_elements")
    protected int numberMaxElements;
    @SerializedName("view_all_position")
    protected String viewAllPosition;
    @SerializedName("show_asset_description")
    protected boolean showAssetDescription;
    @SerializedName("show_elements_rating")
    protected boolean showElementsRating;
    @SerializedName("show_elements_title")
    protected boolean showElementsTitle;
    @SerializedName("show_elements_view_bookmark")
    protected boolean showElementsViewBookmark;
    @SerializedName("show_playlist_title")
    protected boolean showPlaylistTitle;
    @SerializedName("show_screen_title")
    protected boolean showScreenTitle;
    @SerializedName("expand_preview")
    protected String expandPreview;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public float getAssetsFormatRatio() {
        return assetsFormatRatio;
    }

    public void setAssetsFormatRatio(float assetsFormatRatio) {
        this.assetsFormatRatio = assetsFormatRatio;
    }

    public String getAssetDescriptionSize() {
        return assetDescriptionSize;
    }

    public void setAssetDescriptionSize(String assetDescriptionSize) {
        this.assetDescriptionSize = assetDescriptionSize;
    }

    public String getMetadataPosition() {
        return metadataPosition;
    }

    public void setMetadataPosition(String metadataPosition) {
        this.metadataPosition = metadataPosition;
    }

    public String getImageResizeType() {
        return imageResizeType;
    }

    public void setImageResizeType(String imageResizeType) {
        this.imageResizeType = imageResizeType;
    }

    public int getElementHorizontalSpacing() {
        return elementHorizontalSpacing;
    }

    public void setElementHorizontalSpacing(int elementHorizontalSpacing) {
        this.elementHorizontalSpacing = elementHorizontalSpacing;
    }

    public int getElementVerticalSpacing() {
        return elementVerticalSpacing;
    }

    public void setElementVerticalSpacing(int elementVerticalSpacing) {
        this.elementVerticalSpacing = elementVerticalSpacing;
    }

    public int getNumberMaxElements() {
        return numberMaxElements;
    }

    public void setNumberMaxElements(int numberMaxElements) {
        this.numberMaxElements = numberMaxElements;
    }

    public String getViewAllPosition() {
        return viewAllPosition;
    }

    public void setViewAllPosition(String viewAllPosition) {
        this.viewAllPosition = viewAllPosition;
    }

    public boolean isShowAssetDescription() {
        return showAssetDescription;
    }

    public void setShowAssetDescription(boolean showAssetDescription) {
        this.showAssetDescription = showAssetDescription;
    }

    public boolean isShowElementsRating() {
        return showElementsRating;
    }

    public void setShowElementsRating(boolean showElementsRating) {
        this.showElementsRating = showElementsRating;
    }

    public boolean isShowElementsTitle() {
        return showElementsTitle;
    }

    public void setShowElementsTitle(boolean showElementsTitle) {
        this.showElementsTitle = showElementsTitle;
    }

    public boolean isShowElementsViewBookmark() {
        return showElementsViewBookmark;
    }

    public void setShowElementsViewBookmark(boolean showElementsViewBookmark) {
        this.showElementsViewBookmark = showElementsViewBookmark;
    }

    public boolean isShowPlaylistTitle() {
        return showPlaylistTitle;
    }

    public void setShowPlaylistTitle(boolean showPlaylistTitle) {
        this.showPlaylistTitle = showPlaylistTitle;
    }

    public boolean isShowScreenTitle() {
        return showScreenTitle;
    }

    public void setShowScreenTitle(boolean showScreenTitle) {
        this.showScreenTitle = showScreenTitle;
    }

    public String getExpandPreview() {
        return expandPreview;
    }

    public void setExpandPreview(String expandPreview) {
        this.expandPreview = expandPreview;
    }

    public boolean isImageResizeTypeFit() {
        return "fit".equalsIgnoreCase(imageResizeType);
    }

    public ExpandPreview getExpandPreviewEnum() {
        return ExpandPreview.getByValue(expandPreview);
    }

    public enum ExpandPreview {
        VIDEO("video"),
        IMAGE("image"),
        NONE("none"),
        DEFAULT("");

        private final String value;

        ExpandPreview(String value) {
            this.value = value;
        }

        /**
         * Unknown or missing text gives DEFAULT.
         */
        public static ExpandPreview getByValue(String value) {
            for (ExpandPreview preview : values()) {
                if (preview != DEFAULT && preview.value.equalsIgnoreCase(value)) {
                    return preview;
                }
            }
            return DEFAULT;
        }
    }
}
