/*
 * Gson fills a block from its keys: the numbers id and position, the strings type, block_type and
 * title, and the widget list under content. Nothing here sorts blocks by position or checks the
 * type strings; id and position are 0, and the strings and list null, when their keys are missing.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * A block of a screen, holding widgets: its type tells what it lists (playlist, seasons, episodes,
 * related...), its block type how (single, tab, combobox).
 */
@Parcel
public class Blocks {
    @SerializedName("id")
    protected int id;
    @SerializedName("type")
    protected String type;
    @SerializedName("block_type")
    protected String blockType;
    @SerializedName("position")
    protected int position;
    @SerializedName("title")
    protected String title;
    /**
     * Widgets in served order; null rather than empty when "content" is absent.
     */
    @SerializedName("content")
    protected List<Widgets> content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBlockType() {
        return blockType;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Widgets> getContent() {
        return content;
    }

    public void setContent(List<Widgets> content) {
        this.content = content;
    }
}
