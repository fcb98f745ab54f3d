package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * The details screen of an asset: its layout and blocks.
 */
@Parcel
public class AssetScreen {
    @SerializedName("layout")
    protected AssetLayout layout;
    @SerializedName("blocks")
    protected List<Blocks> blocks;

    public AssetLayout getLayout() {
        return layout;
    }

    public void setLayout(AssetLayout layout) {
        this.layout = layout;
    }

    public List<Blocks> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Blocks> blocks) {
        this.blocks = blocks;
    }

    /**
     * The block of the seasons list, if any.
     */
    public Blocks getSeasonsBlock() {
        if (blocks != null) {
            for (Blocks block : blocks) {
                if (block != null && ChannelDataType.SEASONS.getValue().equalsIgnoreCase(block.getBlockType())) {
                    return block;
                }
            }
        }
        return null;
    }

    /**
     * The playlist of the first widget of the first block.
     */
    public Playlist getBlockFirstPlaylist() {
        if (blocks == null || blocks.isEmpty() || blocks.get(0) == null) {
            return null;
        }
        List<Widgets> content = blocks.get(0).getContent();
        return content == null || content.isEmpty() || content.get(0) == null ? null : content.get(0).getPlaylist();
    }
}
