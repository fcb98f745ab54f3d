/*
 * Describes a screen background as served: a type string, a colour string, and one image object
 * per orientation. Both image classes read the same "url" key and differ only in the name of their
 * field and getter, so the two urls are reached through getUrlVertical and getUrlHorizontal.
 * Nothing here ties the type to which of the colour or images is filled; any of them is null when
 * its key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * A screen background: a colour, or an image for each orientation.
 */
@Parcel
public class Background {
    @SerializedName("type")
    protected String backgroundType;
    @SerializedName("color")
    protected String color;
    @SerializedName("vertical_image")
    protected Image verticalImage;
    @SerializedName("horizontal_image")
    protected HorizontalImage horizontalImage;

    public String getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(String backgroundType) {
        this.backgroundType = backgroundType;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Image getVerticalImage() {
        return verticalImage;
    }

    public void setVerticalImage(Image verticalImage) {
        this.verticalImage = verticalImage;
    }

    public HorizontalImage getHorizontalImage() {
        return horizontalImage;
    }

    public void setHorizontalImage(HorizontalImage horizontalImage) {
        this.horizontalImage = horizontalImage;
    }

    @Parcel
    public static class Image {
        /**
         * The served key is plain "url"; the orientation comes only from which Background field
         * holds this object.
         */
        @SerializedName("url")
        protected String urlVertical;

        public String getUrlVertical() {
            return urlVertical;
        }

        public void setUrlVertical(String urlVertical) {
            this.urlVertical = urlVertical;
        }
    }

    @Parcel
    public static class HorizontalImage {
        @SerializedName("url")
        protected String urlHorizontal;

        public String getUrlHorizontal() {
            return urlHorizontal;
        }

        public void setUrlHorizontal(String urlHorizontal) {
            this.urlHorizontal = urlHorizontal;
        }
    }
}
