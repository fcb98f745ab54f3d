/*
 * One age-rating entry that Gson fills from keyed JSON fields and Parceler can wrap through
 * @Parcel; its getters and setters pass values through unchanged.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class AgeRating {
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    /**
     * Kept as the raw string from the JSON; no case or format check is made here.
     */
    @SerializedName("code")
    protected String code;
    @SerializedName("country_code")
    protected String countryCode;
    /**
     * Read as-is; a missing "level" key leaves 0, which looks the same as a level of 0 sent by the
     * server.
     */
    @SerializedName("level")
    protected int level;
    @SerializedName("image")
    protected String image;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
