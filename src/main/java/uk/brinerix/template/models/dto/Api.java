/*
 * One api entry: a name and two URL strings that Gson fills from keyed JSON and Parceler can wrap
 * through @Parcel.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class Api {
    @SerializedName("name")
    protected String name;
    /**
     * Held as a plain string; nothing here checks that it forms a valid URL.
     */
    @SerializedName("url")
    protected String url;
    @SerializedName("image_url")
    protected String imageUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
