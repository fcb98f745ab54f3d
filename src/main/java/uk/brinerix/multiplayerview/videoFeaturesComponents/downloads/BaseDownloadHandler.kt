package uk.brinerix.multiplayerview.videoFeaturesComponents.downloads

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionObserver
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler.BaseVideoFeatureHandler

/**
 * The downloads of a download view: it starts, pauses, resumes, retries and deletes the items'
 * downloads (the items' params drive the player SDK), keeps each download's data in the library's
 * database through the view, counts the downloads against the settings' limit, and tells the
 * view's download states listeners of each state, holding the news while the view is not resumed.
 */
abstract class BaseDownloadHandler(downloadView: DownloadView) :
    BaseVideoFeatureHandler(downloadView), DownloadHandler {

    override var numberOfDownloads: Int = 0

    override val downloadStatesListeners: MutableList<DownloadStatesListener<PlaylistItemData>> = mutableListOf()

    override val downloadStatesListenerPendingEvents: MutableList<() -> Unit> = mutableListOf()

    private var pendingPermissionRequest: ((Boolean) -> Unit)? = null

    private val downloadSettings: DownloadSettings
        get() = downloadView.downloadSettings ?: MultiPlayerViewSettings.downloadSettings

    /** Below the settings' limit, when it has one. */
    override val areNewDownloadsAllowed: Boolean
        get() = downloadSettings.maxAssets <= 0 || numberOfDownloads < downloadSettings.maxAssets

    override fun isNetworkAvailableToDownloads(): Boolean =
        if (downloadSettings.isDownloadWifiOnly) isWifiConnected else isNetworkConnectionAvailable

    // Lifecycle

    override fun onCreate() {
        super.onCreate()
        countNumberOfDownloads { }
        if (downloadSettings.deleteExpiredVideos) {
            deleteAllExpiredVideos()
        }
    }

    override fun onResume() {
        super.onResume()
        runDownloadStatesListenerPendingEvents()
    }

    /**
     * On a network that the settings allow, the downloads that wait for a network start and those
     * that a network change paused (not the user) go on; on another, running downloads pause.
     */
    override fun onNetworkConnectionChange(networkConnection: NetworkConnectionObserver.NetworkConnection?) {
        super.onNetworkConnectionChange(networkConnection)
        if (isNetworkAvailableToDownloads()) {
            downloadAllPendingVideos()
            playlistData.fetchAllPlaylistItemsFromAllPlaylists()
                .filter { it.isDownloadPaused && it.videoData?.isUserPaused != true }.forEach { resumeVideoDownload(it) }
        } else pauseAllDownloads()
    }

    // Listeners

    override fun addDownloadStatesObserver(downloadStatesListener: DownloadStatesListener<PlaylistItemData>) {
        if (!downloadStatesListeners.contains(downloadStatesListener)) {
            downloadStatesListeners.add(downloadStatesListener)
        }
    }

    override fun removeDownloadStatesObserver(downloadStatesListener: DownloadStatesListener<PlaylistItemData>) {
        downloadStatesListeners.remove(downloadStatesListener)
    }

    /** Runs the event now while the view is resumed (true), else keeps it for its resume. */
    override fun runDownloadStatesListenerPendingEvent(event: () -> Unit): Boolean {
        if (isResumed) {
            event()
            return true
        }
        downloadStatesListenerPendingEvents.add(event)
        return false
    }

    override fun runDownloadStatesListenerPendingEvents() {
        val events = downloadStatesListenerPendingEvents.toList()
        downloadStatesListenerPendingEvents.clear()
        events.forEach { it() }
    }

    private fun notifyListeners(notification: (DownloadStatesListener<PlaylistItemData>) -> Unit) {
        runDownloadStatesListenerPendingEvent {
            downloadStatesListeners.toList().forEach(notification)
        }
    }

    override fun onDownloadRequested(playlistItemData: PlaylistItemData?) {
        notifyListeners { it.onDownloadRequested(playlistItemData) }
    }

    override fun onDownloadStarted(playlistItemData: PlaylistItemData?) {
        notifyListeners { it.onDownloadStarted(playlistItemData) }
    }

    override fun onDownloadProgress(playlistItemData: PlaylistItemData?) {
        notifyListeners { it.onDownloadProgress(playlistItemData) }
    }

    override fun onDownloadPaused(playlistItemData: PlaylistItemData?) {
        notifyListeners { it.onDownloadPaused(playlistItemData) }
    }

    override fun onDownloadCompleted(playlistItemData: PlaylistItemData?) {
        notifyListeners { it.onDownloadCompleted(playlistItemData) }
    }

    /** The failed state is stored, so that the download waits to be downloaded again. */
    override fun onDownloadFailed(playlistItemData: PlaylistItemData?) {
        playlistItemData?.let { saveDownloadDataOnLocalStorage(it) { } }
        notifyListeners { it.onDownloadFailed(playlistItemData) }
    }

    override fun onDownloadCanceled(playlistItemData: PlaylistItemData?) {
        countNumberOfDownloads { }
        notifyListeners { it.onDownloadCanceled(playlistItemData) }
    }

    override fun onDownloadDeleted(playlistItemData: PlaylistItemData?) {
        countNumberOfDownloads { }
        notifyListeners { it.onDownloadDeleted(playlistItemData) }
    }

    override fun onDownloadErrorData(videoData: VideoData?) {
        notifyListeners { it.onDownloadErrorData(videoData) }
    }

    override fun onDownloadSaveData(videoData: VideoData?) {
        notifyListeners { it.onDownloadSaveData(videoData) }
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        notifyListeners { it.onDownloadRemoveData(videoData) }
    }

    // Downloads

    /**
     * Downloads the item once the storage permission (where one is needed) is granted and the
     * network is one the settings allow downloads on.
     */
    override fun downloadVideo(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        requestDownloadPermissions(playlistItemData) { granted ->
            if (!granted || !isNetworkAvailableToDownloads()) {
                onResult(false)
                return@requestDownloadPermissions
            }
            updatePlaylistItem(playlistItemData)
            if (!playlistItemData.downloadVideo(downloadView) { result ->
                    if (result) countNumberOfDownloads { }
                    onResult(result)
                }) {
                onResult(false)
            }
        }
    }

    /** Downloads the items one after another; [onResult] tells whether all of them started. */
    override fun <T : PlaylistItemData> downloadAllVideos(
        playlist: PlaylistData<T>,
        onDownloadError: (T) -> Unit,
        onResult: (Boolean) -> Unit
    ) {
        var allStarted = true
        playlist.iterate({ item, onNext ->
            downloadVideo(item) { started ->
                if (!started) {
                    allStarted = false
                    onDownloadError(item)
                }
                onNext()
            }
        }, { onResult(allStarted) })
    }

    /**
     * Downloads the stored downloads that have no licence yet (they failed, or were stopped
     * before they started).
     */
    override fun downloadAllPendingVideos() {
        downloadView.getAllPendingDownloadVideosVideoData { videoDataList ->
            videoDataList?.forEach { videoData ->
                val item = PlaylistItemData.createPlaylistItemData(
                    videoData.copy(id = null, isWaitingToDownload = false, isError = false)
                )
                downloadVideo(item) { }
            }
        }
    }

    override fun downloadAllMissingAssetsImages() {
        downloadView.saveAllVideoDataMissingImages()
    }

    override fun pauseVideoDownload(playlistItemData: PlaylistItemData) {
        playlistItemData.pauseVideoDownload(downloadView) { }
    }

    override fun pauseVideoDownloadByUser(playlistItemData: PlaylistItemData) {
        playlistItemData.pauseVideoDownloadByUser(downloadView) { }
    }

    override fun resumeVideoDownload(playlistItemData: PlaylistItemData) {
        playlistItemData.resumeVideoDownload(downloadView) { }
    }

    override fun pauseAllDownloads() {
        playlistData.fetchAllPlaylistItemsFromAllPlaylists().filter { it.isDownloading }.forEach {
            pauseVideoDownload(it)
        }
    }

    override fun retryVideoDownload(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        updatePlaylistItem(playlistItemData)
        if (!playlistItemData.retryVideoDownload(downloadView, onResult)) onResult(false)
    }

    override fun retryAllDownloads() {
        playlistData.fetchAllPlaylistItemsFromAllPlaylists().filter { it.isDownloadError }.forEach {
            retryVideoDownload(it) { }
        }
    }

    override fun deleteVideo(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        updatePlaylistItem(playlistItemData)
        if (!playlistItemData.deleteVideo(downloadView) { result ->
                if (result) countNumberOfDownloads { }
                onResult(result)
            }) {
            onResult(false)
        }
    }

    /** Deletes every stored download; [onResult] tells whether all of them were deleted. */
    override fun deleteAllVideos(onResult: (Boolean) -> Unit) {
        if (!downloadView.fetchAllPlaylistItemDataFromLocalStorage { playlist ->
                var allDeleted = true
                playlist.iterate({ item, onNext ->
                    deleteVideo(item) { deleted ->
                        allDeleted = allDeleted && deleted
                        onNext()
                    }
                }, { onResult(allDeleted) })
            }) {
            onResult(false)
        }
    }

    override fun deleteAllExpiredVideos() {
        downloadView.fetchAllPlaylistItemDataFromLocalStorage { playlist ->
            playlist.playlistItemDataList.forEach { item ->
                updatePlaylistItem(item)
                item.deleteVideo(downloadView, true) { }
            }
        }
    }

    override fun renewLicense(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        if (!playlistItemData.renewLicense(downloadView, onResult)) onResult(false)
    }

    /**
     * Reads the item's download status again and tells the listeners the state it is in.
     */
    override fun handleDownloadStateChange(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        updatePlaylistItem(playlistItemData)
        if (!playlistItemData.getVideoDownloadStatus(downloadView) { found ->
                when {
                    playlistItemData.isDownloadError -> onDownloadFailed(playlistItemData)
                    playlistItemData.isDownloadFinished -> onDownloadCompleted(playlistItemData)
                    playlistItemData.isDownloadPaused -> onDownloadPaused(playlistItemData)
                    playlistItemData.isDownloading -> onDownloadProgress(playlistItemData)
                    playlistItemData.isDownloadPending -> onDownloadRequested(playlistItemData)
                }
                onResult(found)
            }) {
            onResult(false)
        }
    }

    override fun handleDownloadStateChange(videoData: VideoData, onResult: (Boolean) -> Unit) {
        val playlistItemData = playlistData.filterPlaylistItemsByVideoData(videoData).firstOrNull()
            ?: PlaylistItemData.createPlaylistItemData(videoData)
        handleDownloadStateChange(playlistItemData, onResult)
    }

    // Permissions

    /**
     * Storage permission is needed for downloads only before Android 10; it is asked of the view
     * when missing, and [onResult] gets the user's answer.
     */
    override fun requestDownloadPermissions(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        val context = context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || context == null ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            onResult(true)
            return
        }
        pendingPermissionRequest = onResult
        videoFeatureView.requestVideoFeaturePermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            DownloadView.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onRequestDownloadPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        if (requestCode != DownloadView.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) return
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        request(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    // Storage

    override fun countNumberOfDownloads(onResult: (Boolean) -> Unit) {
        if (!downloadView.countAllVideoDataListFromLocalStorage { count ->
                count?.let { numberOfDownloads = it }
                onResult(count != null)
            }) {
            onResult(false)
        }
    }

    /** The stored data of the video; null when it is not stored. */
    override fun getDownloadDataFromLocalStorage(videoParams: VideoParams, onResult: (VideoData?) -> Unit) {
        if (!downloadView.fetchVideoDataFromLocalStorage(videoParams.videoData) { stored ->
                onResult(stored.takeIf { it.isValidVideoData() })
            }) {
            onResult(null)
        }
    }

    /**
     * Stores a copy of the video's data as the download is now (the params keep theirs, so that
     * a download being requested does not read as stored and waiting).
     */
    override fun saveDownloadDataOnLocalStorage(videoParams: VideoParams, onResult: (Boolean) -> Unit) {
        val videoData = videoParams.videoData?.copy()
        if (videoData == null || !downloadView.saveVideoDataOnLocalStorage(videoData) { id ->
                val saved = id != null && id >= 0
                if (saved) onDownloadSaveData(videoData)
                onResult(saved)
            }) {
            onResult(false)
        }
    }

    override fun removeDownloadDataFromLocalStorage(videoParams: VideoParams, onResult: (Boolean) -> Unit) {
        val videoData = videoParams.videoData
        downloadView.removeVideoDataOnLocalStorage(videoData) { removed ->
            val success = removed != null && removed >= 0
            if (success) onDownloadRemoveData(videoData)
            onResult(success)
        }
    }

    /** Removes every stored download's data (the downloads stay with the player SDK). */
    override fun removeAllDownloadDataFromLocalStorage(onResult: (Boolean) -> Unit) {
        if (!downloadView.fetchAllVideoDataFromLocalStorage { videoDataList ->
                val remaining = (videoDataList ?: emptyList()).toMutableList()
                var allRemoved = true
                fun removeNext() {
                    val videoData = remaining.removeFirstOrNull()
                    if (videoData == null) {
                        countNumberOfDownloads { }
                        onResult(allRemoved)
                        return
                    }
                    downloadView.removeVideoDataOnLocalStorage(videoData) { removed ->
                        allRemoved = allRemoved && removed != null && removed >= 0
                        removeNext()
                    }
                }
                removeNext()
            }) {
            onResult(false)
        }
    }

    override fun notifyDownloadError(videoParams: VideoParams, onResult: (Boolean) -> Unit) {
        onDownloadErrorData(videoParams.videoData)
        onResult(true)
    }

    companion object {
        /**
         * The downloads handler of the player that the app's settings name; null for a player
         * that has no downloads.
         */
        fun createDownloadHandler(downloadView: DownloadView): DownloadHandler? =
            when (MultiPlayerViewSettings.playerSettings.currentPlayerType) {
                PlayerSettings.PlayerType.BRIGHTCOVE -> BrightcoveDownloadHandler(downloadView)
                else -> null
            }
    }
}
