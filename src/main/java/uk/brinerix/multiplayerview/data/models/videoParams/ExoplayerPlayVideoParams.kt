/*
 * Binds one VideoData to the video-params contract. The constructor hands videoData straight to
 * PlayVideoParams, and the class then supplies getters and operations whose signatures match
 * VideoParams, including the nested DownloadStatus and ErrorStatus enums reached through that
 * interface. Each operation takes an optional view and an onResult callback and also returns a
 * Boolean, so a caller gets both a direct answer and a reported outcome.
 */
package uk.brinerix.multiplayerview.data.models.videoParams

import java.net.URI

import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

/**
 * videoData is a plain constructor parameter, not a val, so this class keeps no field of its own
 * for it; the value lives only in what PlayVideoParams does with it.
 */
class ExoplayerPlayVideoParams(videoData: VideoData) : PlayVideoParams(videoData) {
    override val name: String
        get() = TODO("Not yet implemented")
    /**
     * VideoParams declares imageUri as URI?, but Kotlin lets an override narrow it to non-null, so
     * code holding this class needs no null check.
     */
    override val imageUri: URI
        get() = TODO("Not yet implemented")
    override val isOfflinePlaybackAllowed: Boolean
        get() = TODO("Not yet implemented")
    override val isPaidItem: Boolean
        get() = TODO("Not yet implemented")
    override val isAlreadyDownloaded: Boolean
        get() = TODO("Not yet implemented")
    override val isDrmFree: Boolean
        get() = TODO("Not yet implemented")
    override val videoSize: Long
        get() = TODO("Not yet implemented")
    override val downloadStatus: VideoParams.DownloadStatus
        get() = TODO("Not yet implemented")
    override val downloadProgress: Double
        get() = TODO("Not yet implemented")
    override val downloadStatusMessage: String
        get() = TODO("Not yet implemented")
    override val isDownloadNotQueued: Boolean
        get() = TODO("Not yet implemented")
    override val isDownloadPending: Boolean
        get() = TODO("Not yet implemented")
    override val isDownloadInProgress: Boolean
        get() = TODO("Not yet implemented")
    /**
     * VideoParams only requires a val here; Kotlin lets an override add a setter, so code holding
     * this class can assign it while code holding VideoParams cannot.
     */
    override var isDownloadPaused: Boolean
        get() = TODO()
        set(value) {}
    override val isDownloadFinished: Boolean
        get() = TODO("Not yet implemented")
    override val isDownloading: Boolean
        get() = TODO("Not yet implemented")
    /**
     * Backed by a real field that starts false for each new instance, and writable through
     * VideoParams too, since the interface declares it var.
     */
    override var isDownloadDeleted: Boolean = false
    override val errorStatus: VideoParams.ErrorStatus
        get() = TODO("Not yet implemented")
    override val videoDuration: Int
        get() = TODO("Not yet implemented")

    /**
     * Unlike findOfflineVideoStreamData below, this takes a second, argument-free callback
     * onErrorToIgnore besides onResult, so the online and offline lookups cannot share one call
     * shape.
     */
    override fun findOnlineVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit,
        onErrorToIgnore: () -> Unit
    ): Boolean {
        TODO("Not yet implemented")
    }

    override fun findOfflineVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Download operations take DownloadView?, while the lookups, buyVideo and getVideoSize take
     * VideoFeatureView?, matching the parameter type VideoParams fixes for each.
     */
    override fun downloadVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun saveCacheVideoDataOnLocalStorage(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun deleteVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Overload of the two-argument deleteVideo with an extra checkVideoExpiredToDelete flag;
     * Kotlin picks between them by argument count, so a caller passing only the view and callback
     * reaches the earlier one.
     */
    override fun deleteVideo(
        videoFeatureView: DownloadView?,
        checkVideoExpiredToDelete: Boolean,
        onResult: (Boolean) -> Unit
    ): Boolean {
        TODO("Not yet implemented")
    }

    override fun pauseVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun resumeVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun buyVideo(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun rentVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun getVideoSize(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }

    override fun getVideoDownloadStatus(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        TODO("Not yet implemented")
    }
}
