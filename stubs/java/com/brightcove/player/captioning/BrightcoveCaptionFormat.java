package com.brightcove.player.captioning;

/**
 * Stand-in for the video player SDK's caption format (packages com.brightcove.player.*, which no
 * registry here serves): a caption track's MIME type, language, label, whether it is the default
 * track and whether it has in-band metadata.
 */
public class BrightcoveCaptionFormat {

    private String type;
    private String language;
    private String label;
    private boolean isDefault;
    private boolean hasInBandMetadataTrackDispatchType;

    private BrightcoveCaptionFormat(Builder builder) {
        type = builder.type;
        language = builder.language;
        label = builder.label;
        isDefault = builder.isDefault;
        hasInBandMetadataTrackDispatchType = builder.hasInBandMetadataTrackDispatchType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String type() {
        return type;
    }

    public String language() {
        return language;
    }

    public static class Builder {

        private String type;
        private String language;
        private String label;
        private boolean isDefault;
        private boolean hasInBandMetadataTrackDispatchType;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder isDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder hasInBandMetadataTrackDispatchType(boolean hasInBandMetadataTrackDispatchType) {
            this.hasInBandMetadataTrackDispatchType = hasInBandMetadataTrackDispatchType;
            return this;
        }

        public BrightcoveCaptionFormat build() {
            return new BrightcoveCaptionFormat(this);
        }
    }
}
