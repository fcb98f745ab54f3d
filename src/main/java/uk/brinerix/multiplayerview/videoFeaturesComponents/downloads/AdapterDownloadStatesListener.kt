package uk.brinerix.multiplayerview.videoFeaturesComponents.downloads

import uk.brinerix.multiplayerview.data.models.PlaylistItemData

/**
 * A download states listener that shows each state on the view holder [S] of the item.
 */
interface AdapterDownloadStatesListener<T : PlaylistItemData, S> : DownloadStatesListener<T> {
    fun onDownloadItemPending(viewHolder: S)
    fun onDownloadItemNotQueued(viewHolder: S)
    fun onDownloadItemProgress(viewHolder: S, status: String, progress: Double)
    fun onDownloadItemPause(viewHolder: S, status: String, progress: Double)
    fun onDownloadItemComplete(viewHolder: S, status: String, progress: Double)
    fun onDownloadItemDelete(viewHolder: S)
    fun onDownloadItemCheckingStatus(viewHolder: S)
    fun onDownloadItemRenewLicense(viewHolder: S)
}
