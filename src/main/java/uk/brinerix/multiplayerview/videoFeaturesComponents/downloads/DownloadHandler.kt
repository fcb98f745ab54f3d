/*
 * Declares the contract for a download component that works on a playlist of PlaylistItemData, as
 * a VideoFeatureHandler and also as a DownloadStatesListener. It covers starting, pausing,
 * resuming, retrying and deleting downloads, renewing licenses, requesting permissions and storing
 * per-video data keyed by VideoParams. Most operations report success through an onResult Boolean
 * callback rather than a return value.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.downloads

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler.VideoFeatureHandler

/**
 * The handler is itself a DownloadStatesListener of the same item type as the observers it keeps,
 * so it receives the same kind of state events as them.
 */
interface DownloadHandler:
    DownloadStatesListener<PlaylistItemData>,
    VideoFeatureHandler<PlaylistData<PlaylistItemData>, PlaylistItemData> {

    var downloadView: DownloadView
    val areNewDownloadsAllowed : Boolean
    /**
     * countNumberOfDownloads hands back only a Boolean, so the count itself is read from this
     * mutable property.
     */
    var numberOfDownloads: Int
    val downloadStatesListeners: MutableList<DownloadStatesListener<PlaylistItemData>>
    /**
     * Deferred listener actions held as no-argument lambdas, run one at a time by
     * runDownloadStatesListenerPendingEvent or together by runDownloadStatesListenerPendingEvents.
     */
    val downloadStatesListenerPendingEvents: MutableList<() -> Unit>

    fun downloadVideo(
        playlistItemData: PlaylistItemData,
        onResult: (Boolean) -> Unit
    )
    /**
     * Generic over the item subtype so onDownloadError receives the playlist's own type T, while
     * onResult still gets a single Boolean.
     */
    fun <T: PlaylistItemData> downloadAllVideos(
        playlist: PlaylistData<T>,
        onDownloadError: (T) -> Unit,
        onResult: (Boolean) -> Unit
    )
    fun downloadAllMissingAssetsImages()
    fun addDownloadStatesObserver(downloadStatesListener: DownloadStatesListener<PlaylistItemData>)
    fun removeDownloadStatesObserver(downloadStatesListener: DownloadStatesListener<PlaylistItemData>)
    /**
     * Takes the same parameters as Android's permission result callback, so a host can pass its
     * arguments straight through.
     */
    fun onRequestDownloadPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    )
    fun handleDownloadStateChange(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit)
    /**
     * Overload that starts from VideoData instead of a playlist item.
     */
    fun handleDownloadStateChange(videoData: VideoData, onResult: (Boolean) -> Unit)

    fun pauseVideoDownload(playlistItemData: PlaylistItemData)
    fun resumeVideoDownload(playlistItemData: PlaylistItemData)
    fun pauseVideoDownloadByUser(playlistItemData: PlaylistItemData)
    fun pauseAllDownloads()
    fun deleteVideo(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit)
    fun deleteAllVideos(onResult: (Boolean) -> Unit)
    fun retryVideoDownload(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit)
    fun retryAllDownloads()
    fun getDownloadDataFromLocalStorage(videoParams: VideoParams, onResult: (VideoData?) -> Unit)
    fun isNetworkAvailableToDownloads(): Boolean
    fun requestDownloadPermissions(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit)
    fun renewLicense(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit)
    fun deleteAllExpiredVideos()
    fun saveDownloadDataOnLocalStorage(videoParams: VideoParams, onResult: (Boolean) -> Unit)
    fun removeDownloadDataFromLocalStorage(videoParams: VideoParams, onResult: (Boolean) -> Unit)
    fun runDownloadStatesListenerPendingEvent(event: () -> Unit): Boolean
    fun countNumberOfDownloads(onResult: (Boolean) -> Unit)
    fun downloadAllPendingVideos()
    fun removeAllDownloadDataFromLocalStorage(onResult: (Boolean) -> Unit)
    fun runDownloadStatesListenerPendingEvents()
    fun notifyDownloadError(videoParams: VideoParams, onResult: (Boolean) -> Unit)

}
