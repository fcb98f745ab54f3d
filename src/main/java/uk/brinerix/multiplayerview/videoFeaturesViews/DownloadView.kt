package uk.brinerix.multiplayerview.videoFeaturesViews

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.DownloadHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.DownloadStatesListener

/**
 * Every member forwards to downloadHandler. While it is null, calls do nothing and most callbacks
 * are never invoked. Only removeAllDownloadDataFromLocalStorage and countNumberOfDownloads report
 * false in that case.
 */
interface DownloadView : VideoFeatureView, DownloadStatesListener<PlaylistItemData> {

    /**
     * The listener goes only to the current handler and this interface keeps no copy. A listener
     * added while downloadHandler is null is dropped and is not registered on a handler assigned
     * later.
     */
    override fun addNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        downloadHandler?.addNetworkConnectionListener(networkConnectionListener)
    }

    override fun removeNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        downloadHandler?.removeNetworkConnectionListener(networkConnectionListener)
    }

    /**
     * Playlist changes are passed straight to the handler. Without one they are lost and are not
     * replayed when a handler is assigned later.
     */
    override fun updatePlaylist(playlist: PlaylistData<PlaylistItemData>) {
        downloadHandler?.updatePlaylist(playlist)
    }

    override fun removePlaylist(playlist: PlaylistData<PlaylistItemData>) {
        downloadHandler?.removePlaylist(playlist)
    }

    override fun updatePlaylistItem(playlistItemData: PlaylistItemData) {
        downloadHandler?.updatePlaylistItem(playlistItemData)
    }

    override fun removePlaylistItem(playlistItemData: PlaylistItemData) {
        downloadHandler?.removePlaylistItem(playlistItemData)
    }


    /**
     * [DownloadHandler] used to manage all download related functionalities
     */
    var downloadHandler: DownloadHandler?

    /**
     * Return if it's possible to download a new content
     */
    val areNewDownloadsAllowed
        get() = downloadHandler?.areNewDownloadsAllowed ?: false

    /**
     * Return the number of downloads, or -1 when no [downloadHandler] is set
     */
    val numberOfDownloads
        get() = downloadHandler?.numberOfDownloads ?: -1

    /**
     * Returns false both when the network is unsuitable and when no handler is set, so callers
     * cannot tell these cases apart from the result.
     */
    fun isNetworkAvailableToDownloads(): Boolean = downloadHandler?.isNetworkAvailableToDownloads() ?: false
    fun isWifiConnected(): Boolean = downloadHandler?.isWifiConnected ?: false
    /**
     * Observers are held by the handler, not here. Replacing downloadHandler leaves observers on
     * the old handler, and they must be added again to the new one.
     */
    fun addDownloadStatesObserver(downloadStatesListener: DownloadStatesListener<PlaylistItemData>) {
        downloadHandler?.addDownloadStatesObserver(downloadStatesListener)
    }

    fun removeDownloadStatesObserver(downloadStatesListener: DownloadStatesListener<PlaylistItemData>) {
        downloadHandler?.removeDownloadStatesObserver(downloadStatesListener)
    }

    /**
     * Helper function invoked to download a [playlistItemData]
     * @param playlistItemData The [PlaylistItemData] to download
     */
    fun downloadVideo(playlistItemData: PlaylistItemData) {
        // The empty callback discards the result. Use the two-argument overload when the outcome
        // matters, since with no handler neither overload gives any signal.
        downloadVideo(playlistItemData) { }
    }

    /**
     * Function invoked to download a [playlistItemData]
     * @param playlistItemData The [PlaylistItemData] to download
     * @param onResult Callback called after a download has properly been triggered
     */
    fun downloadVideo(playlistItemData: PlaylistItemData, onResult: (result: Boolean) -> Unit) {
        // onResult is invoked only through the handler. If downloadHandler is null, it never runs.
        downloadHandler?.downloadVideo(playlistItemData, onResult)
    }

    /**
     * Invoke all pending downloads
     */
    fun downloadAllPendingVideos() {
        downloadHandler?.downloadAllPendingVideos()
    }

    /**
     * Download a whole playlist as offline
     * @param playlistData The [PlaylistData] to download
     * @param onDownloadError Callback called when an error occurs during a download
     * @param onResult Callback called when the process is ended
     */
    fun <T: PlaylistItemData> downloadAllVideos(playlistData: PlaylistData<T>, onDownloadError: (T) -> Unit, onResult: (result: Boolean) -> Unit) {
        // The item type T is kept through to onDownloadError, so the callback receives the
        // caller's own PlaylistItemData subtype without casting.
        downloadHandler?.downloadAllVideos(playlistData, onDownloadError, onResult)
    }

    /**
     * Helper function invoked to pause a [playlistItemData] download
     * @param playlistItemData The [PlaylistItemData] to pause
     */
    fun pauseVideoDownload(playlistItemData: PlaylistItemData) {
        downloadHandler?.pauseVideoDownload(playlistItemData)
    }

    /**
     * Pause the download of [playlistItemData] on user request
     * @param playlistItemData The [PlaylistItemData] to pause
     */
    fun pauseVideoDownloadByUser(playlistItemData: PlaylistItemData) {
        downloadHandler?.pauseVideoDownloadByUser(playlistItemData)
    }

    /**
     * Helper function invoked to resume a [playlistItemData] download
     * @param playlistItemData The [PlaylistItemData] to resume
     */
    fun resumeVideoDownload(playlistItemData: PlaylistItemData) {
        downloadHandler?.resumeVideoDownload(playlistItemData)
    }

    /**
     * Helper function invoked to retry a [playlistItemData] download
     * @param playlistItemData The [PlaylistItemData] to retry
     * @param onResult Callback called after a download for [playlistItemData] has properly been triggered
     */
    fun retryVideoDownload(playlistItemData: PlaylistItemData, onResult: (result: Boolean) -> Unit) {
        downloadHandler?.retryVideoDownload(playlistItemData, onResult)
    }

    /**
     * Helper function invoked to delete a [playlistItemData]
     * @param playlistItemData The [PlaylistItemData] to delete
     */
    fun deleteVideo(playlistItemData: PlaylistItemData) {
        // The empty callback discards the deletion result. Use the two-argument overload to learn
        // whether deletion succeeded.
        deleteVideo(playlistItemData) { }
    }

    /**
     * Function invoked to delete a [playlistItemData]
     * @param playlistItemData The [PlaylistItemData] to delete
     * @param onResult Callback called after the process has ended
     */
    fun deleteVideo(playlistItemData: PlaylistItemData, onResult: (result: Boolean) -> Unit) {
        downloadHandler?.deleteVideo(playlistItemData, onResult)
    }

    /**
     * Function invoked to delete all video contents
     * @param onResult Callback called after the process has ended
     */
    fun deleteAllVideos(onResult: (result: Boolean) -> Unit) {
        downloadHandler?.deleteAllVideos(onResult)
    }

    /**
     * Function invoked to renew the license of [playlistItemData]
     * @param playlistItemData The [PlaylistItemData] that needs a license renew
     * @param onResult Callback called after the operation has ended
     */
    fun renewLicense(playlistItemData: PlaylistItemData, onResult: (result: Boolean) -> Unit) {
        downloadHandler?.renewLicense(playlistItemData, onResult)
    }

    /**
     * Function invoked to retrieve from local storage all saved download data
     * @param videoParams [VideoParams] used as identifier
     * @param onResult Callback called after the operation has ended
     */
    fun getDownloadDataFromLocalStorage(videoParams: VideoParams, onResult: (result: VideoData?) -> Unit) =
        downloadHandler?.getDownloadDataFromLocalStorage(videoParams, onResult)

    /**
     * Function invoked to save download data on local storage
     * @param videoParams Video data to save
     * @param onResult Callback called after the operation has ended
     */
    fun saveDownloadDataOnLocalStorage(videoParams: VideoParams, onResult: (result: Boolean) -> Unit) =
        downloadHandler?.saveDownloadDataOnLocalStorage(videoParams, onResult)

    /**
     * Function invoked to remove from local storage a download data
     * @param videoParams [VideoParams] used as identifier
     * @param onResult Callback called after the operation has ended
     */
    fun removeDownloadDataFromLocalStorage(videoParams: VideoParams, onResult: (result: Boolean) -> Unit) =
        downloadHandler?.removeDownloadDataFromLocalStorage(videoParams, onResult)

    /**
     * Function invoked to remove all download data from local storage
     * @param onResult Callback called after the process is ended
     */
    fun removeAllDownloadDataFromLocalStorage(onResult: (result: Boolean) -> Unit) =
        if (downloadHandler != null) {
            // The null check above guarantees onResult is called exactly once. It is called either
            // by the handler or with false below, so a caller waiting on it is never left hanging.
            downloadHandler?.removeAllDownloadDataFromLocalStorage(onResult)
        } else {
            // With no handler, the removal is reported as failed rather than silently skipped.
            onResult(false)
        }

    /**
     * Function invoked to notify a download error occurred on [videoParams]
     * @param videoParams Video caused the error
     * @param onResult Callback called after the process is ended
     */
    fun notifyDownloadError(videoParams: VideoParams, onResult: (result: Boolean) -> Unit) =
        downloadHandler?.notifyDownloadError(videoParams, onResult)

    /**
     * Counts the stored downloads; [onResult] receives false when no [downloadHandler] is set
     * @param onResult Callback called after the process has ended
     */
    fun countNumberOfDownloads(onResult: (result: Boolean) -> Unit) {
        if (downloadHandler != null) {
            // Same pattern as removeAllDownloadDataFromLocalStorage: onResult always fires, with
            // false standing for "no handler".
            downloadHandler?.countNumberOfDownloads(onResult)
        } else {
            onResult(false)
        }
    }

    /**
     * Function invoked by the video feature in order to verify that all needed permissions are enabled
     * @param playlistItemData [PlaylistItemData] whose permissions need to be asked
     * @param onResult Callback invoked to propagate the operation progress result
     */

    fun requestDownloadPermissions(playlistItemData: PlaylistItemData, onResult: (result: Boolean) -> Unit) {
        downloadHandler?.requestDownloadPermissions(playlistItemData, onResult)
    }

    /**
     * Method invoked to configure the download feature
     * @param downloadSettings the [DownloadSettings] used to configure the feature
     */
    fun setupDownloadView(downloadSettings: DownloadSettings?) {
        // A null argument leaves the current downloadSettings untouched.
        downloadSettings?.let { this.downloadSettings = it }
    }

    var downloadSettings: DownloadSettings

    companion object {
        const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11
    }
}
