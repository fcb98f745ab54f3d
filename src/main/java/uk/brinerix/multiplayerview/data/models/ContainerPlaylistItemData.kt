/*
 * Playlist item that wraps another item: its id and play parameters come from the wrapped item,
 * while containerItemId tells containers apart.
 */
package uk.brinerix.multiplayerview.data.models

abstract class ContainerPlaylistItemData : PlaylistItemData() {

    abstract val containerItemId : String

    override fun getPlaylistItemId(): String = playlistItemData?.getPlaylistItemId().orEmpty()

    @Transient
    open var playlistItemData: PlaylistItemData? = null
        set(value) {
            // Clearing the wrapped item drops videoParams; setting one refreshes any existing
            // videoParams with its video data before storing it.
            if (value == null) {
                videoParams = null
            } else {
                videoParams?.updateVideoParams(value.videoData)
            }
            field = value
        }

    /**
     * Another container must match containerItemId and pass the base check; null yields false,
     * because the safe cast gives null.
     */
    override fun isSameItemId(playlistItemData: PlaylistItemData?): Boolean =
        if (playlistItemData == null || playlistItemData is ContainerPlaylistItemData) {
            (playlistItemData as? ContainerPlaylistItemData)?.containerItemId == containerItemId &&
                    super.isSameItemId(playlistItemData)
        } else {
            super.isSameItemId(playlistItemData)
        }

    /**
     * seekTime is ignored: the wrapped item always starts from 0, and with no wrapped item the
     * result is null.
     */
    override fun createPlayVideoParams(seekTime: Long) =
        playlistItemData?.createPlayVideoParams(0)
}
