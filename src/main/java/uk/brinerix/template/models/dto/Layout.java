/*
 * Maps one layout object from the API's JSON to fields through Gson keys, and adds helpers that
 * turn its numbers into pixels and flags. Spacings are stored in dp and converted with the system
 * display density. That conversion feeds both the vertical spacing and the item size, which
 * getItemDimensionsForLists derives from the list width, the column count and the format ratio.
 * Some flags arrive as ints and some as strings. showScreenTitle treats only 1 as on, and
 * getExpandPreviewEnum parses expand_preview into the ExpandPreview enum on each call.
 */
package uk.brinerix.template.models.dto;

import android.content.res.Resources;
import android.util.Size;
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
    /**
     * type and layout_type are two separate JSON keys, and each is kept as its own string.
     */
    @SerializedName("layout_type")
    protected String layoutType;
    @SerializedName("orientation")
    protected String orientation;
    /**
     * Stored as a float, so a fractional count such as 2.5 reaches the width split in
     * getItemDimensionsForLists unchanged. A value of 0 or less is treated as 1 there.
     */
    @SerializedName("columns")
    protected float columns;
    @SerializedName("rows")
    protected float rows;
    /**
     * Stored as sent. A ratio of exactly 1 gives a square item, and a ratio of 0 gives a height of
     * 0.
     */
    @SerializedName("assets_format_ratio")
    protected float assetsFormatRatio;
    @SerializedName("asset_description_size")
    protected double assetDescriptionSize;
    @SerializedName("metadata_position")
    protected String metadataPosition;
    /**
     * Read by isImageResizeTypeFit, which matches only the word fit.
     */
    @SerializedName("image_resize_type")
    protected String imageResizeType;
    /**
     * A dp value, which getItemDimensionsForLists multiplies by the display density before
     * subtracting it.
     */
    @SerializedName("element_horizontal_spacing")
    protected int elementHorizontalSpacing;
    @SerializedName("element_vertical_spacing")
    protected int elementVerticalSpacing;
    @SerializedName("number_max_elements")
    protected int numberMaxElements;
    @SerializedName("view_all_position")
    protected String viewAllPosition;
    /**
     * From here on the flags mix int and String fields. Only show_screen_title is read by a helper
     * in this class.
     */
    @SerializedName("show_asset_description")
    protected int showAssetDescription;
    @SerializedName("show_elements_rating")
    protected String showElementsRating;
    @SerializedName("show_elements_title")
    protected String showElementsTitle;
    @SerializedName("show_elements_view_bookmark")
    protected String showElementsViewBookmark;
    @SerializedName("show_playlist_title")
    protected int showPlaylistTitle;
    @SerializedName("show_screen_title")
    protected int showScreenTitle;
    /**
     * Kept as raw text, which getExpandPreviewEnum parses on each call.
     */
    @SerializedName("expand_preview")
    protected String expandPreview;
    @SerializedName("show_elements_favorite")
    protected String showElementsFavorite;
    @SerializedName("show_element_loader")
    protected int showElementLoader;
    @SerializedName("pagination_indicator")
    protected String paginationIndicator;
    @SerializedName("navigation_type")
    protected String navigationType;
    @SerializedName("style")
    protected String style;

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

    /**
     * Returns the raw value, which may be 0. Only the item-size helper substitutes 1 for it.
     */
    public float getColumns() {
        return columns;
    }

    public void setColumns(float columns) {
        this.columns = columns;
    }

    public float getRows() {
        return rows;
    }

    public void setRows(float rows) {
        this.rows = rows;
    }

    public float getAssetsFormatRatio() {
        return assetsFormatRatio;
    }

    public void setAssetsFormatRatio(float assetsFormatRatio) {
        this.assetsFormatRatio = assetsFormatRatio;
    }

    public double getAssetDescriptionSize() {
        return assetDescriptionSize;
    }

    public void setAssetDescriptionSize(double assetDescriptionSize) {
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

    public int getShowAssetDescription() {
        return showAssetDescription;
    }

    public void setShowAssetDescription(int showAssetDescription) {
        this.showAssetDescription = showAssetDescription;
    }

    public String getShowElementsRating() {
        return showElementsRating;
    }

    public void setShowElementsRating(String showElementsRating) {
        this.showElementsRating = showElementsRating;
    }

    public String getShowElementsTitle() {
        return showElementsTitle;
    }

    public void setShowElementsTitle(String showElementsTitle) {
        this.showElementsTitle = showElementsTitle;
    }

    public String getShowElementsViewBookmark() {
        return showElementsViewBookmark;
    }

    public void setShowElementsViewBookmark(String showElementsViewBookmark) {
        this.showElementsViewBookmark = showElementsViewBookmark;
    }

    public int getShowPlaylistTitle() {
        return showPlaylistTitle;
    }

    public void setShowPlaylistTitle(int showPlaylistTitle) {
        this.showPlaylistTitle = showPlaylistTitle;
    }

    public int getShowScreenTitle() {
        return showScreenTitle;
    }

    public void setShowScreenTitle(int showScreenTitle) {
        this.showScreenTitle = showScreenTitle;
    }

    public String getExpandPreview() {
        return expandPreview;
    }

    public void setExpandPreview(String expandPreview) {
        this.expandPreview = expandPreview;
    }

    public String getShowElementsFavorite() {
        return showElementsFavorite;
    }

    public void setShowElementsFavorite(String showElementsFavorite) {
        this.showElementsFavorite = showElementsFavorite;
    }

    public int getShowElementLoader() {
        return showElementLoader;
    }

    public void setShowElementLoader(int showElementLoader) {
        this.showElementLoader = showElementLoader;
    }

    public String getPaginationIndicator() {
        return paginationIndicator;
    }

    public void setPaginationIndicator(String paginationIndicator) {
        this.paginationIndicator = paginationIndicator;
    }

    public String getNavigationType() {
        return navigationType;
    }

    public void setNavigationType(String navigationType) {
        this.navigationType = navigationType;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * The vertical spacing between elements, in pixels (it is given in dp).
     */
    public int getVerticalSpacingInPx() {
        // Resources.getSystem() gives the system display metrics, so no Context is needed. For
        // example, 8 dp at density 2.75 is 22.0, rounded to 22 px.
        return Math.round(elementVerticalSpacing * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The size of an item of a list of this layout that is as big as the given size: the list's
     * width split across the columns (one without any), less the horizontal spacing between them,
     * and a height from the format ratio (a ratio above 1 divides the width, others multiply it).
     */
    public Size getItemDimensionsForLists(Size listSize) {
        // Guards the division below, since 0 or fewer columns would give no finite width, so one
        // column is assumed instead.
        float columnCount = columns > 0 ? columns : 1;
        // Kept as an unrounded float in px, so the subtraction below uses the exact spacing.
        float spacing = elementHorizontalSpacing * Resources.getSystem().getDisplayMetrics().density;
        // One gap fewer than the number of columns is subtracted. A 1080 px list with 3 columns
        // and 22 px spacing gives (1080 - 44) / 3 = 345.33, rounded to 345.
        int width = Math.round((listSize.getWidth() - spacing * (columnCount - 1)) / columnCount);
        // The int width is divided by a float, so the ratio is not truncated. Width 345 with ratio
        // 1.5 gives 230, and with ratio 0.5 gives 172.5, rounded to 173.
        int height = Math.round(assetsFormatRatio > 1 ? width / assetsFormatRatio : width * assetsFormatRatio);
        return new Size(width, height);
    }

    /**
     * The screen shows its title when show_screen_title is 1.
     */
    public boolean showScreenTitle() {
        // Any other value, such as 0 or 2, gives false.
        return showScreenTitle == 1;
    }

    public boolean isImageResizeTypeFit() {
        // The match ignores case. A null imageResizeType gives false because the literal is the
        // receiver of the call.
        return "fit".equalsIgnoreCase(imageResizeType);
    }

    public ExpandPreview getExpandPreviewEnum() {
        return ExpandPreview.getByValue(expandPreview);
    }

    /**
     * Maps the text of expand_preview to a fixed set of choices. Each choice holds the word it
     * matches, and getByValue compares that word ignoring case.
     */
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
                // DEFAULT is skipped here, so it is reached only as the fallback. A null input
                // matches nothing, and both "VIDEO" and "video" give VIDEO.
                if (preview != DEFAULT && preview.value.equalsIgnoreCase(value)) {
                    return preview;
                }
            }
            return DEFAULT;
        }
    }
}
