/*
 * Holds one widget read from JSON with its id, type, title, layout and playlist. It also has two
 * fields without a SerializedName, isSelected and accessibilityIDs, which are set through their
 * setters. Gson matches such fields by their Java names instead. The playlist-name switch is read
 * through two getters that return the same field.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * A widget of a block: a playlist shown with a layout.
 */
@Parcel
public class Widgets {
    @SerializedName("id")
    protected long id;
    @SerializedName("type")
    protected String type;
    /** Read by its field name, through ObjectUtils. */
    @SerializedName("title")
    protected String title;
    /**
     * Absent key reads as false.
     */
    @SerializedName("use_playlist_name_as_title")
    protected boolean playlistNameTitle;
    @SerializedName("layout")
    protected Layout layout;
    @SerializedName("playlist")
    protected Playlist playlist;
    /**
     * Defaults to false. setSelected and setIsSelected both write this field.
     */
    protected boolean isSelected;
    /**
     * Created with each new Widgets object, so it is not null unless setAccessibilityIDs is given
     * null.
     */
    protected uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs accessibilityIDs =
            new uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Whether the widget is named after its playlist rather than by its own title.
     */
    public boolean usePlaylistNameAsTitle() {
        return playlistNameTitle;
    }

    /**
     * Returns the same field as usePlaylistNameAsTitle, under the JavaBean getter name.
     */
    public boolean getPlaylistNameTitle() {
        return playlistNameTitle;
    }

    public void setPlaylistNameTitle(boolean playlistNameTitle) {
        this.playlistNameTitle = playlistNameTitle;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs getAccessibilityIDs() {
        return accessibilityIDs;
    }

    public void setAccessibilityIDs(uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs accessibilityIDs) {
        this.accessibilityIDs = accessibilityIDs;
    }

    /**
     * Same write as setSelected, under a second name.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
