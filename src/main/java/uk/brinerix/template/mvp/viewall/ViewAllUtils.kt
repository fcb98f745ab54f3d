/*
 * Assembles one combined playlist response from several genre responses that arrive one at a time.
 * Each call to showViewAllFilter stores a response in genresPlaylistResponseMap, and the first
 * entry is a seed item built by createGenreItem. Once the map holds more entries than there are
 * genres, the map is emptied and passed to createPlayListResponse. createPlayListResponse copies
 * the base response and fills its first block with every genre's widgets, in the order the genres
 * were added, after getWidgets has relabelled them.
 */
package uk.brinerix.template.mvp.viewall

import com.google.gson.Gson
import uk.brinerix.template.models.dto.Genres
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.PlaylistResponse
import uk.brinerix.template.models.dto.Widgets

class ViewAllUtils {

    /**
     * Holds state between calls to showViewAllFilter. LinkedHashMap keeps insertion order, so the
     * seed item's widgets come first in the combined content.
     */
    var genresPlaylistResponseMap: MutableMap<Genres, PlaylistResponse> = LinkedHashMap()

    /**
     * Maps TABS to "tab" and COMBO_BOX to "combobox"; any other value, including null, gives null.
     */
    fun getViewAllFilter(mViewAllFilter: Playlist.ViewAllFilter?): String? {
        var blockType: String? = null
        when (mViewAllFilter) {
            Playlist.ViewAllFilter.TABS -> blockType = "tab"
            Playlist.ViewAllFilter.COMBO_BOX -> blockType = "combobox"
            else -> {}
        }
        return blockType
    }

    fun getWidgets(
        key: Genres?,
        widgets: List<Widgets>?
    ): List<Widgets>? {
        // The result of mapIndexed is thrown away; the widgets are changed in place. Ids restart
        // at 0 for each genre's list, and a null genre gives the name "".
        widgets?.mapIndexed { i, it ->
            it.playlistNameTitle = true
            it.playlist?.name = key?.name ?: ""
            it.playlist?.id = i
        }
        return widgets
    }

    /**
     * Name and slug both take the key. The map is empty when response is null.
     */
    fun createGenreItem(
        key: String?,
        response: PlaylistResponse?
    ): MutableMap<Genres, PlaylistResponse> {
        val genres = Genres().apply {
            this.name = key
            this.slug = key
        }
        return hashMapOf<Genres, PlaylistResponse>().apply {
            response?.let { put(genres, it) }
        }
    }

    fun createPlayListResponse(
        playlistResponse: PlaylistResponse,
        genresPlaylistMap: MutableMap<Genres, PlaylistResponse>,
        mViewAllFilter: Playlist.ViewAllFilter?
    ): PlaylistResponse {
        val gson = Gson()
        val blockDetails = playlistResponse
        val filteredMap: MutableMap<Genres, PlaylistResponse> = LinkedHashMap()
        // This writes to the caller's object before the copy, so the copy gets the block type as
        // well. The line throws if the response has no blocks.
        blockDetails.screen.blocks[0].blockType = getViewAllFilter(mViewAllFilter)
        // The Gson round trip gives a deep copy, so clearing its content leaves the input's
        // widgets untouched.
        val newPlayListResponse = gson.fromJson(gson.toJson(blockDetails), PlaylistResponse::class.java).also {
            filteredMap.putAll(genresPlaylistMap)
            it.screen.blocks[0].content.clear()
            filteredMap.forEach { (key, value) ->
                getWidgets(key, value.screen.blocks[0].content)?.let { widgets ->
                    it.screen.blocks[0].content.addAll(widgets)
                }
            }
        }
        return newPlayListResponse
    }

    fun showViewAllFilter(
        genre: Genres?,
        genrePlaylistResponse: PlaylistResponse?,
        playlistResponse: PlaylistResponse?,
        viewAllFilter: Playlist.ViewAllFilter?,
        genreList: List<Genres>?,
        viewAllAssetString: String?
    ): PlaylistResponse? {
        // Returns null unless the base response has a first block with content and the genre
        // response's first widget has a playlist.
        playlistResponse?.screen?.blocks?.firstOrNull()?.content ?: return null
        genrePlaylistResponse?.screen?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist ?: return null
        val genreCount: Int = genreList?.size ?: 0
        if (genresPlaylistResponseMap.isEmpty()) {
            genresPlaylistResponseMap.putAll(createGenreItem(viewAllAssetString, playlistResponse))
        }
        genre?.let{
            genresPlaylistResponseMap[it] = genrePlaylistResponse
        }
        // With 3 genres, the seed plus 3 genre entries makes 4 > 3, which triggers the build. A
        // null genreList counts as 0, so the first call builds at once. A genre equal to a stored
        // key replaces its entry and does not raise the count.
        if (genresPlaylistResponseMap.size > genreCount) {
            val list = LinkedHashMap<Genres, PlaylistResponse>().apply {
                putAll(genresPlaylistResponseMap)
            }
            // The map is copied and then cleared, so the next round starts again from the seed
            // item.
            genresPlaylistResponseMap.clear()
            return createPlayListResponse(playlistResponse, list, viewAllFilter)
        }
        return null
    }

}
