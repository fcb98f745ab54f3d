package se.melravel.tvepg.model;

import com.google.gson.annotations.SerializedName;

/**
 * How the TV guide shows its selection, as the EPG api gives it with the guide's playlist: the
 * preview at the top ("video" or "image"), where the selected programme's information goes ("top"
 * or "expand"), and what the expanded row previews.
 */
public class Layout {
    @SerializedName("show_preview")
    protected String showPreview = "";
    @SerializedName("show_selected_program_info")
    protected String showSelectedProgramInfo = "";
    @SerializedName("expand_preview")
    protected String expandPreview;
    @SerializedName("epg_features")
    protected EpgFeatures epgFeatures;

    public String getShowPreview() {
        return showPreview;
    }

    public String getShowSelectedProgramInfo() {
        return showSelectedProgramInfo;
    }

    public ExpandPreview getExpandPreviewType() {
        return ExpandPreview.getByValue(expandPreview);
    }

    public EpgFeatures getEpgFeatures() {
        return epgFeatures == null ? new EpgFeatures() : epgFeatures;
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

    /**
     * The guide's optional features.
     */
    public static class EpgFeatures {
        @SerializedName("channel_favorites_active")
        protected boolean channelFavoritesActive;

        public boolean isChannelFavoritesActive() {
            return channelFavoritesActive;
        }
    }
}
