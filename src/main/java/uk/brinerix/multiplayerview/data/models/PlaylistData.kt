package uk.brinerix.multiplayerview.data.models

import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams

/**
 * A playlist: its items in order, each kept once by its item id. A playlist is an item itself,
 * so it can stand in another playlist as a group of items (see [createPlaylistDataByGroups]);
 * as an item it plays its first item, and its name is the group's name when it has one. The
 * app's playlists extend it.
 */
open class PlaylistData<T : PlaylistItemData?> @JvmOverloads constructor(
    private val itemId: String,
    playlistItemDataList: List<T>,
    private val groupName: String? = null
) : PlaylistItemData() {

    private val items: MutableList<T> = mutableListOf()

    init {
        playlistItemDataList.forEach { addItem(it) }
    }

    /** The items, in order: the playlist's own list, which the adapters filter in place. */
    val playlistItemDataList: List<T>
        get() = items

    @JvmName("playlistItemDataListOf")
    fun getPlaylistItemDataList(): List<T> = items

    open val size: Int
        get() = items.size

    override fun getPlaylistItemId(): String = itemId

    /** The playlist's item id, as [getPlaylistItemId] gives it. */
    val playlistItemId: String
        @JvmName("playlistItemIdOf") get() = getPlaylistItemId()

    override val name: String
        get() = groupName ?: super.name

    override fun createPlayVideoParams(startWatchSeconds: Long): PlayVideoParams =
        PlayVideoParams.createPlayVideoParams(items.firstOrNull()?.videoData)

    /** Adds the item, or replaces the item with its id. */
    fun addItem(playlistItemData: T?) {
        if (playlistItemData == null) return
        val index = items.indexOfFirst { it?.isSameItemId(playlistItemData) == true }
        if (index >= 0) items[index] = playlistItemData else items.add(playlistItemData)
    }

    /** Adds or replaces each item of the playlist. */
    fun addAll(playlist: PlaylistData<T>?) {
        playlist?.items?.forEach { addItem(it) }
    }

    /** Removes the item with the item's id. */
    fun removeItem(playlistItemData: T?) {
        if (playlistItemData == null) return
        items.removeAll { it?.isSameItemId(playlistItemData) == true }
    }

    /** Removes each item of the playlist. */
    fun removeAll(playlist: PlaylistData<T>?) {
        playlist?.items?.forEach { removeItem(it) }
    }

    /** Removes every item. */
    fun removeAll() {
        items.clear()
    }

    fun findPlaylistItemByIndex(index: Int): T? = items.getOrNull(index)

    /**
     * The items, those of the groups in their place, all the way down (a group's items are taken
     * as this playlist's item type).
     */
    @Suppress("UNCHECKED_CAST")
    fun fetchAllPlaylistItemsFromAllPlaylists(): List<T> =
        items.flatMap { item ->
            when (item) {
                null -> emptyList()
                is PlaylistData<*> -> item.fetchAllPlaylistItemsFromAllPlaylists() as List<T>
                else -> listOf(item)
            }
        }

    fun fetchAllSelectedItemsFromAllPlaylists(): List<T> =
        fetchAllPlaylistItemsFromAllPlaylists().filter { it?.isSelected == true }

    /** The items, groups' included, with that item id. */
    fun filterPlaylistItemsById(playlistItemId: String?): List<T> =
        fetchAllPlaylistItemsFromAllPlaylists().filter { it?.getPlaylistItemId() == playlistItemId }

    /** The items, groups' included, that play that stream url (or video id). */
    fun filterPlaylistItemsByUrl(videoUrl: String?): List<T> =
        fetchAllPlaylistItemsFromAllPlaylists().filter { it?.isSameVideoUrl(videoUrl) == true }

    /** The items, groups' included, of that video. */
    fun filterPlaylistItemsByVideoData(videoData: VideoData?): List<T> =
        fetchAllPlaylistItemsFromAllPlaylists().filter { it?.isSameVideoData(videoData) == true }

    /**
     * The items of this playlist that are not downloaded yet, by their state: [inProgress] those
     * downloading or paused, [pending] those waiting to start, [failed] those whose download failed.
     */
    fun filterByDownloadStatus(inProgress: Boolean, pending: Boolean, failed: Boolean): List<T> =
        items.filter {
            it != null && ((inProgress && it.isDownloadInProgress) || (pending && it.isDownloadPending) ||
                (failed && it.isDownloadError))
        }

    /** The items, groups' included, of that video cloud account. */
    fun filterPlaylistByAccountData(accountData: BrightcoveAccountData?): List<T> =
        fetchAllPlaylistItemsFromAllPlaylists().filter { it?.isSameAccountData(accountData) == true }

    /**
     * Whether the playlist holds the item (an item with its id); with [searchInGroups], in its
     * groups too.
     */
    fun containsPlaylistItem(playlistItemData: PlaylistItemData?, searchInGroups: Boolean): Boolean =
        getPlaylistItemIndexOf(playlistItemData, searchInGroups).isNotEmpty()

    /**
     * The positions that show the item: its own, and those of the groups that hold it.
     */
    @JvmOverloads
    fun getPlaylistItemIndexOf(playlistItemData: PlaylistItemData?, searchInGroups: Boolean = true): List<Int> {
        if (playlistItemData == null) return emptyList()
        return items.indices.filter { index ->
            val item = items[index]
            item?.isSameItemId(playlistItemData) == true || (searchInGroups && item is PlaylistData<*> &&
                item.containsPlaylistItem(playlistItemData, true))
        }
    }

    /**
     * Makes every item (groups' included) selectable or not, and selects or unselects it when
     * [isSelected] is given; each item of this playlist is then handed to [onChanged].
     */
    fun changeAllItemsSelectedState(isSelectable: Boolean, isSelected: Boolean? = null, onChanged: (T) -> Unit) {
        items.forEach { item ->
            if (item != null) {
                item.isSelectable = isSelectable
                isSelected?.let { item.isSelected = it }
                if (item is PlaylistData<*>) item.changeAllItemsSelectedState(isSelectable, isSelected) { }
            }
            onChanged(item)
        }
    }

    /**
     * Hands each item in turn to [onItem] with the step to go on to the next one, then calls
     * [onFinished] once the last item went on.
     */
    fun iterate(onItem: (T, onNext: () -> Unit) -> Unit, onFinished: () -> Unit) {
        val snapshot = items.toList()
        fun step(index: Int) {
            if (index >= snapshot.size) {
                onFinished()
                return
            }
            var next = false
            onItem(snapshot[index]) {
                if (!next) {
                    next = true
                    step(index + 1)
                }
            }
        }
        step(0)
    }

    /**
     * A playlist of the items grouped: one group for each key that [groupBy] gives, in the order
     * the keys come, named after its first item by [nameGrouping]; the items whose key is
     * "null" (no group) stand as themselves where [include] keeps them.
     */
    fun createPlaylistDataByGroups(
        groupBy: (T) -> String,
        include: (T) -> Boolean,
        nameGrouping: (T) -> String?
    ): PlaylistData<PlaylistItemData> {
        val groups = items.groupBy { groupBy(it) }
        return PlaylistData<PlaylistItemData>(itemId, groups.flatMap { (key, groupItems) ->
            if (key == "null") groupItems.filter { include(it) }.filterNotNull()
            else listOf(PlaylistData(key, groupItems, nameGrouping(groupItems.first())))
        })
    }

    /**
     * The items that match the predicate (null ones left out); with [checkChildrenContent], those
     * of its groups too, all the way down, in their place.
     */
    fun filter(checkChildrenContent: Boolean = false, predicate: (T & Any) -> Boolean): List<T & Any> =
        (if (checkChildrenContent) fetchAllPlaylistItemsFromAllPlaylists() else items)
            .filterNotNull()
            .filter(predicate)

    companion object {
        /** A playlist of the items (null ones left out). */
        fun <T : PlaylistItemData> createPlaylistData(playlistItemDataList: List<T?>? = null): PlaylistData<T> =
            PlaylistData("", playlistItemDataList?.filterNotNull() ?: emptyList())

        fun <T : PlaylistItemData> createPlaylistData(playlistItemId: String, playlistItemDataList: List<T?>?): PlaylistData<T> =
            PlaylistData(playlistItemId, playlistItemDataList?.filterNotNull() ?: emptyList())
    }
}
