/*
 * Hands each widget of a screen's blocks the accessibility ids it should carry. A listing screen
 * splits its widgets into carousels and the rest, while the search, my-stuff and view-all screens
 * give every widget one shared set holding only an asset title id. A null at any level, whether
 * the ids, the block list, a block, its content or a widget, is skipped, so a partly filled
 * response is handled widget by widget.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs;

import java.util.List;
import org.parceler.Parcel;
import uk.brinerix.template.models.dto.Blocks;
import uk.brinerix.template.models.dto.Widgets;

/**
 * The ids of a widget: its playlist's title and view-all, and the titles of its assets. The
 * screens give them to the widgets of their blocks.
 */
@Parcel
public class WidgetAccessibilityIDs {
    /**
     * Empty by default, so a widget built without ids still returns non-null strings from the
     * getters.
     */
    protected String playlistTitle = "";
    protected String playlistViewAll = "";
    protected String assetTitle = "";

    public WidgetAccessibilityIDs() {
    }

    public WidgetAccessibilityIDs(String playlistTitle, String playlistViewAll, String assetTitle) {
        this.playlistTitle = playlistTitle;
        this.playlistViewAll = playlistViewAll;
        this.assetTitle = assetTitle;
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public String getPlaylistViewAll() {
        return playlistViewAll;
    }

    public String getAssetTitle() {
        return assetTitle;
    }

    /**
     * Carousels take the featured ids of the listing, the other widgets its regular ones.
     */
    public static void setAccessibilityIDs(ListingAccessibilityIDs accessibilityIDs, List<Blocks> blocks) {
        if (accessibilityIDs == null) {
            return;
        }
        // Both sets are built once and the same instance goes to every widget of its kind.
        WidgetAccessibilityIDs regular = new WidgetAccessibilityIDs(accessibilityIDs.getRegularPlaylistTitle(),
                accessibilityIDs.getRegularPlaylistViewAll(), accessibilityIDs.getRegularPlaylistAssetTitle());
        WidgetAccessibilityIDs featured = new WidgetAccessibilityIDs(accessibilityIDs.getFeaturedPlaylistTitle(),
                accessibilityIDs.getRegularPlaylistViewAll(), accessibilityIDs.getFeaturedPlaylistAssetTitle());
        if (blocks == null) {
            return;
        }
        for (Blocks block : blocks) {
            if (block == null || block.getContent() == null) {
                continue;
            }
            for (Widgets widget : block.getContent()) {
                if (widget != null) {
                    // A widget counts as a carousel when its layout type contains "carousel"
                    // anywhere, e.g. "hero_carousel"; a missing layout or layout type makes it
                    // regular.
                    boolean carousel = widget.getLayout() != null && widget.getLayout().getLayoutType() != null
                            && widget.getLayout().getLayoutType().contains("carousel");
                    widget.setAccessibilityIDs(carousel ? featured : regular);
                }
            }
        }
    }

    public static void setAccessibilityIDs(SearchAccessibilityIDs accessibilityIDs, List<Blocks> blocks) {
        if (accessibilityIDs != null) {
            // Only the asset title is carried here; the playlist title and view-all ids are left
            // empty.
            setAll(new WidgetAccessibilityIDs("", "", accessibilityIDs.getAssetTitle()), blocks);
        }
    }

    public static void setAccessibilityIDs(MyStuffAccessibilityIDs accessibilityIDs, List<Blocks> blocks) {
        if (accessibilityIDs != null) {
            setAll(new WidgetAccessibilityIDs("", "", accessibilityIDs.getAssetTitle()), blocks);
        }
    }

    public static void setAccessibilityIDs(ViewAllAccessibilityIDs accessibilityIDs, List<Blocks> blocks) {
        if (accessibilityIDs != null) {
            setAll(new WidgetAccessibilityIDs("", "", accessibilityIDs.getAssetTitle()), blocks);
        }
    }

    /**
     * Gives the one instance to every non-null widget of every non-null block; a null list does
     * nothing.
     */
    private static void setAll(WidgetAccessibilityIDs accessibilityIDs, List<Blocks> blocks) {
        if (blocks == null) {
            return;
        }
        for (Blocks block : blocks) {
            if (block == null || block.getContent() == null) {
                continue;
            }
            for (Widgets widget : block.getContent()) {
                if (widget != null) {
                    widget.setAccessibilityIDs(accessibilityIDs);
                }
            }
        }
    }
}
