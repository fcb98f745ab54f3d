/*
 * Holds one screen as Gson reads it from JSON. Each field is filled from the key in its
 * SerializedName, and a key absent from the JSON leaves the field at 0 or null. @Parcel lets
 * Parceler pack it to pass between Android components.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * A screen of the app: its layout and its blocks of widgets.
 */
@Parcel
public class Screen {
    @SerializedName("id")
    protected int id;
    @SerializedName("title")
    protected String title;
    @SerializedName("layout")
    protected Layout layout;
    /**
     * Null when the JSON has no "blocks" key; getBlocks hands out this same list, not a copy.
     */
    @SerializedName("blocks")
    protected List<Blocks> blocks;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public List<Blocks> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Blocks> blocks) {
        this.blocks = blocks;
    }
}
