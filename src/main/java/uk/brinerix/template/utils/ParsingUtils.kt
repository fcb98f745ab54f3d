package uk.brinerix.template.utils

import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.Widgets

/**
 * A static parsing class
 */
object ParsingUtils {

    /**
     * Parses the homepage widgets
     *
     * @param items Blocks to parse for data
     * @param forceHorizontalOrientation forces horizontal orientation
     * @return list of Widgets
     */
    @JvmStatic
    fun getPlaylistsFromBlocks(
        items: List<Blocks>?, forceHorizontalOrientation: Boolean
    ): ArrayList<Widgets> {
        val returnList = arrayListOf<Widgets>()

        // Widgets are flattened in block order. Null blocks or null content add nothing, so null
        // items gives an empty list.
        items?.forEach { block ->
            //Iterate for the playlists
            block.content?.forEach { widget ->
                if (forceHorizontalOrientation) {
                    // This changes the widget's own layout, so the caller's Blocks also see the
                    // horizontal orientation.
                    widget.layout.orientation = "horizontal"
                }

                // Add it to the widgets list
                returnList.add(widget)
            }
        }

        return returnList
    }

    @JvmStatic
    fun parsePlaylistNextPageUrl(playlist: PlaylistAssetsResponse?): String? {
        // Without contents there is no next page, even if pagination holds a url.
        return if (playlist?.contents == null) {
            null
        } else playlist?.pagination?.url?.next
    }
}
