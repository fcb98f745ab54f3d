package uk.brinerix.multiplayerview.videoFeaturesComponents.downloads

import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData

/**
 * Told of each state of an item's download, and when a download's data is stored, removed or
 * fails.
 * Covariant, so that an adapter that listens for its own item type is added where a listener of
 * PlaylistItemData is taken.
 */
interface DownloadStatesListener<out T : PlaylistItemData> {
    fun onDownloadRequested(playlistItemData: @UnsafeVariance T?)
    fun onDownloadStarted(playlistItemData: @UnsafeVariance T?)
    fun onDownloadProgress(playlistItemData: @UnsafeVariance T?)
    fun onDownloadPaused(playlistItemData: @UnsafeVariance T?)
    fun onDownloadCompleted(playlistItemData: @UnsafeVariance T?)
    fun onDownloadFailed(playlistItemData: @UnsafeVariance T?)
    fun onDownloadCanceled(playlistItemData: @UnsafeVariance T?)
    fun onDownloadDeleted(playlistItemData: @UnsafeVariance T?)
    fun onDownloadErrorData(videoData: VideoData?)
    fun onDownloadSaveData(videoData: VideoData?)
    fun onDownloadRemoveData(videoData: VideoData?)
}
