/*
 * Connects Brightcove offline download events to the app's playlist items and its download view.
 * When playlists or items are added, each BrightcovePlayVideoParams is set up with this handler's
 * event emitter and the shared playlistData, and the handler subscribes as its download listener.
 * The remove methods and onDestroy unsubscribe it again. Each download callback logs the event and
 * finds the playlist items whose URL matches the video id. It updates their flags, forwards the
 * event to the item's params and then to the base class's per-item callback, all except
 * onDownloadRequested after a 100 ms delay.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.downloads

import android.os.Handler
import android.text.format.Formatter
import android.util.Log

import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventEmitterImpl
import com.brightcove.player.model.Video
import com.brightcove.player.network.DownloadStatus
import com.brightcove.player.offline.MediaDownloadable

import java.io.Serializable

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.BrightcovePlayVideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView

class BrightcoveDownloadHandler(downloadView: DownloadView) :
    BaseDownloadHandler(downloadView), MediaDownloadable.DownloadEventListener {


    private val TAG = "BrightcoveDownloadHandler"

    override var downloadView: DownloadView = downloadView
        set(value) {
            field = value
        }

    var eventEmitter: EventEmitter? = null
        set(value) {
            unregisterCallbacks()
            field = value
            registerCallbacks()
        }

    /**
     * An emitter is created at construction, so setupPlaylistItem receives a non-null emitter
     * unless eventEmitter is later set to null.
     */
    init {
        eventEmitter = EventEmitterImpl()
    }

    /**
     * The base class updates first. Items without Brightcove params map to null and are dropped,
     * so setup and subscription touch only Brightcove items.
     */
    override fun updatePlaylist(playlist: PlaylistData<PlaylistItemData>?) {
        super.updatePlaylist(playlist)
        playlist?.playlistItemDataList?.map {
            it?.videoParams?.let { videoParams ->
                if (videoParams is BrightcovePlayVideoParams) {
                    videoParams?.apply {
                        setupPlaylistItem(this@BrightcoveDownloadHandler.eventEmitter, playlistData)
                    }
                    videoParams
                } else null
            }
        }?.filterNotNull()?.distinctBy { it.offlineCatalog }?.forEach {
            // Register only once per offline catalog
            it?.apply {
                addDownloadEventListener(this@BrightcoveDownloadHandler)
            }
        }
    }

    /**
     * Unlike updatePlaylist, there is no per-catalog check here. The let yields the params only
     * when they are Brightcove, so the apply that subscribes is skipped for other types.
     */
    override fun updatePlaylistItem(playlistItemData: PlaylistItemData?) {
        super.updatePlaylistItem(playlistItemData)
        playlistItemData?.videoParams?.let {
            if (it is BrightcovePlayVideoParams) {
                it.apply {
                    setupPlaylistItem(this@BrightcoveDownloadHandler.eventEmitter, playlistData)
                }
            } else null
        }?.apply {
            addDownloadEventListener(this@BrightcoveDownloadHandler)
        }
    }

    override fun removePlaylistItem(playlistItemData: PlaylistItemData?) {
        super.removePlaylistItem(playlistItemData)
        playlistItemData?.videoParams?.let {
            if (it is BrightcovePlayVideoParams) it else null
        }?.apply {
            removeDownloadEventListener(this@BrightcoveDownloadHandler)
        }
    }

    /**
     * Each item's lambda unsubscribes the handler from that item's Brightcove params before
     * calling onNext and returning true.
     */
    override fun removePlaylist(playlist: PlaylistData<PlaylistItemData>?) {
        super.removePlaylist(playlist)
        playlist?.iterate({ playlistItemData, onNext ->
            playlistItemData?.videoParams?.let {
                if (it is BrightcovePlayVideoParams) it else null
            }?.apply {
                removeDownloadEventListener(this@BrightcoveDownloadHandler)
            }
            onNext()
            true
        }, { })
    }

    /**
     * The Brightcove video id is matched against item URLs. Several items can match, and each one
     * receives the event below; with no match the event is only logged.
     */
    private fun findPlaylistItemByVideo(video: Video) =
        playlistData.filterPlaylistItemsByUrl(video.id)

    /**
     * The handler walks every item of every playlist, not just the current one, and drops
     * listeners from each Brightcove params found.
     */
    override fun onDestroy() {
        super.onDestroy()
        playlistData.fetchAllPlaylistItemsFromAllPlaylists().map { it?.videoParams }
            .filterIsInstance<BrightcovePlayVideoParams>().forEach {
                it.removeDownloadEventListener(it)
                it.removeDownloadEventListener(this)
            }
    }

    /**
     * Only this callback runs without a delay. The status lookup through downloadView must finish
     * before the params and the base class are told, and the lookup's result is ignored.
     */
    override fun onDownloadRequested(video: Video) {
        Log.i(TAG, String.format("Starting to process '%s' video download request", video.name))
        findPlaylistItemByVideo(video).forEach {
            it?.getVideoDownloadStatus(
                downloadView,
                { _ ->
                    it?.videoParams?.let { params ->
                        if (params is BrightcovePlayVideoParams) params else null
                    }?.onDownloadRequested(video)
                    onDownloadRequested(it)
                }
            )
        }
    }

    override fun onDownloadStarted(
        video: Video,
        estimatedSize: Long,
        mediaProperties: Map<String, Serializable>
    ) {
        // A rendition key missing from mediaProperties gives null, which String.format prints as
        // "null".
        Log.i(
            TAG, String.format(
                "Started to download '%s' video. Estimated = %s, width = %s, height = %s, mimeType = %s",
                video.name,
                Formatter.formatFileSize(context, estimatedSize),
                mediaProperties.get("renditionWidth"),
                mediaProperties.get("renditionHeight"),
                mediaProperties.get("renditionMimeType")
            )
        )
        // The no-argument Handler posts to the calling thread's Looper. The item work therefore
        // runs 100 ms later on that thread, not inside this callback. As in onDownloadRequested,
        // it waits for getVideoDownloadStatus before forwarding.
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                it?.getVideoDownloadStatus(
                    downloadView,
                    { _ ->
                        it?.videoParams?.let { params ->
                            if (params is BrightcovePlayVideoParams) params else null
                        }?.onDownloadStarted(video, estimatedSize, mediaProperties)
                        onDownloadStarted(it)
                    }
                )
            }
        }, 100)
    }

    override fun onDownloadProgress(video: Video, status: DownloadStatus) {
        Log.i(
            TAG, String.format(
                "Downloaded %s out of %s of '%s' video. Progress %3.2f",
                Formatter.formatFileSize(context, status.bytesDownloaded),
                Formatter.formatFileSize(context, status.maxSize),
                video.name,
                status.progress
            )
        )
        // Progress events skip the status lookup and forward directly once the delay has passed.
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                it?.videoParams?.let {
                        if (it is BrightcovePlayVideoParams) it else null
                    }?.onDownloadProgress(video, status)
                onDownloadProgress(it)
            }
        }, 100)
    }

    override fun onDownloadPaused(video: Video, status: DownloadStatus) {
        Log.i(
            TAG,
            String.format("Paused download of '%s' video: Reason #%d", video.name, status.reason)
        )

        // Before forwarding, the item's videoData is read back from local storage through
        // downloadView. The params and the base class are notified only in that fetch's callback.
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                downloadView.fetchVideoDataFromLocalStorage(
                    it?.videoData,
                    { _ ->
                        it?.videoParams?.let { params ->
                            if (params is BrightcovePlayVideoParams) params else null
                        }?.onDownloadPaused(video, status)
                        onDownloadPaused(it)
                    }
                )
            }
        }, 100)
    }

    override fun onDownloadCompleted(video: Video, status: DownloadStatus) {
        Log.i(TAG, String.format("Successfully saved '%s' video", video.name))
        // Completion forwards straight to the params and the base class without changing any item
        // flags.
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                it?.videoParams?.let {
                    if (it is BrightcovePlayVideoParams) it else null
                }?.onDownloadCompleted(video, status)
                onDownloadCompleted(it)
            }
        }, 100)
    }

    override fun onDownloadCanceled(video: Video) {
        Log.i(TAG, String.format("Cancelled download of '%s' video removed", video.name))
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                // A cancel marks the item exactly as a delete does. The flag is set before the
                // params and the base class are notified, so both see it.
                it?.apply {
                    isDownloadDeleted = true
                }
                it?.videoParams?.let {
                    if (it is BrightcovePlayVideoParams) it else null
                }?.onDownloadCanceled(video)
                onDownloadCanceled(it)
            }
        }, 100)
    }

    override fun onDownloadDeleted(video: Video) {
        Log.i(TAG, String.format("Offline copy of '%s' video removed", video.name))
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                it?.apply {
                    isDownloadDeleted = true
                }
                it?.videoParams?.let {
                    if (it is BrightcovePlayVideoParams) it else null
                }?.onDownloadDeleted(video)
                onDownloadDeleted(it)
            }
        }, 100)
    }

    override fun onDownloadFailed(video: Video, status: DownloadStatus) {
        Log.e(
            TAG,
            String.format("Failed to download '%s' video: Error #%d", video.name, status.reason)
        )
        // The license timestamp is cleared and the error flag set before forwarding, so the
        // listeners see the failed state. The Log.e above reports status.reason as the error
        // number.
        Handler().postDelayed({
            findPlaylistItemByVideo(video).forEach {
                it?.videoData?.apply {
                    licenseTimestamp = null
                }
                it?.apply {
                    isDownloadError = true
                }
                it?.videoParams?.let {
                    if (it is BrightcovePlayVideoParams) it else null
                }?.onDownloadFailed(video, status)
                onDownloadFailed(it)
            }
        }, 100)
    }

    private fun registerCallbacks() {
    }

    private fun unregisterCallbacks() {
    }

}
