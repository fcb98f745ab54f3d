/*
 * Holds the list of menus read from the JSON "data" array. Each entry has the Menu shape that a
 * single menu response uses.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

@Parcel
public class MenusResponse {
    @SerializedName("data")
    protected List<MenuResponse.Menu> data;

    public List<MenuResponse.Menu> getData() {
        return data;
    }

    public void setData(List<MenuResponse.Menu> data) {
        this.data = data;
    }
}
