/*
 * A genre as the API sends it, with its numeric id, name and slug read from the JSON keys of the
 * same names. The class is final, and @Parcel lets Parceler wrap it as a Parcelable.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public final class Genres {
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    @SerializedName("slug")
    protected String slug;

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

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
