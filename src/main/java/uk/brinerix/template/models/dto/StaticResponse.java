/*
 * Holds one static page as Gson reads it: its title, content and friendly url, each from its own
 * JSON key and null when that key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * A static page (terms, privacy, help).
 */
@Parcel
public class StaticResponse {
    @SerializedName("title")
    protected String title;
    @SerializedName("content")
    protected String content;
    @SerializedName("friendly_url")
    protected String friendlyUrl;

    /**
     * Keeps a no-argument constructor beside the one-argument one, which Parceler needs to rebuild
     * the object.
     */
    public StaticResponse() {
    }

    /**
     * Sets only the title; content and friendly url stay null.
     */
    public StaticResponse(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFriendlyUrl() {
        return friendlyUrl;
    }

    public void setFriendlyUrl(String friendlyUrl) {
        this.friendlyUrl = friendlyUrl;
    }
}
