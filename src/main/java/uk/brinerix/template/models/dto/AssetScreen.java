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
        return getBlockOfType(ChannelDataType.SEASONS.getValue());
    }

    /**
     * The block of the chosen season's episodes, if any.
     */
    public Blocks getEpisodesBlock() {
        return getBlockOfType(ChannelDataType.EPISODES.getValue());
    }

    private Blocks getBlockOfType(String type) {
        if (blocks != null) {
            for (Blocks block : blocks) {
                if (block != null && type.equalsIgnoreCase(block.getType())) {
                    return block;
                }
            }
        }
        return null;
    }

    /**
     * The playlist of the first widget of the block, or null.
     */
    public Playlist getBlockFirstPlaylist(Blocks block) {
        Widgets widget = getBlockFirstWidget(block);
        return widget == null ? null : widget.getPlaylist();
    }

    static Widgets getBlockFirstWidget(Blocks block) {
        List<Widgets> content = block == null ? null : block.getContent();
        return content == null || content.isEmpty() ? null : content.get(0);
    }
}
