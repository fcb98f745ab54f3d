/*
 * Wraps the screen that a search returns, which the JSON carries under the "data" key; null when
 * that key is absent.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
public class SearchResponse {
    @SerializedName("data")
    protected Screen screen;

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
