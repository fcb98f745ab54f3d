package uk.brinerix.multiplayerview.videoFeaturesComponents.downloads

import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData

/**
 * Told of each state of an item's download, and when a download's data is stored, removed or
 * fails.
 */
interface DownloadStatesListener<T : PlaylistItemData> {
    fun onDownloadRequested(playlistItemData: T?)
    fun onDownloadStarted(playlistItemData: T?)
    fun onDownloadProgress(playlistItemData: T?)
    fun onDownloadPaused(playlistItemData: T?)
    fun onDownloadCompleted(playlistItemData: T?)
    fun onDownloadFailed(playlistItemData: T?)
    fun onDownloadCanceled(playlistItemData: T?)
    fun onDownloadDeleted(playlistItemData: T?)
    fun onDownloadErrorData(videoData: VideoData?)
    fun onDownloadSaveData(videoData: VideoData?)
    fun onDownloadRemoveData(videoData: VideoData?)
}
