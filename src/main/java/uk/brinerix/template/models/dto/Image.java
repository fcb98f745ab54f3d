/*
 * Carries a single image address under the JSON key "url". Image(String) builds one in code, and
 * the empty constructor leaves the url null.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * The image of an asset: its url.
 */
@Parcel
public class Image {
    @SerializedName("url")
    protected String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Image() {
    }

    public Image(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
