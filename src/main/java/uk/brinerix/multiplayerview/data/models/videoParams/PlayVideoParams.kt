package uk.brinerix.multiplayerview.data.models.videoParams

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import uk.brinerix.analytics.Analytics
import uk.brinerix.multiplayerview.analytics.VideoPlaybackFailureEvent
import uk.brinerix.multiplayerview.data.models.AdTargetingParameter
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.VideoInfoDrm
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.utils.ImageProperties
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

/**
 * What a player plays, built from the video's [videoData]: its stream (a url, or a video id of
 * its video cloud account), where to start, its ads and DRM, and its download. The stored state
 * of a download (deleted, failed, paused by the user, licensed) lies in the video data, which the
 * downloads store; the player family's subclass finds the stream and drives the download.
 */
abstract class PlayVideoParams(override var videoData: VideoData?) : VideoParams {

    /** The stream's url, or the video's id in its account's catalog; empty when unknown. */
    val videoStreamURL: String
        get() = videoData?.videoStreamURL.orEmpty()

    val adConfigId: String?
        get() = videoData?.adConfigId

    @JvmName("adConfigIdOf")
    fun getAdConfigId(): String? = adConfigId

    val adTargetingParametersList: List<AdTargetingParameter>?
        get() = videoData?.adTargetingParametersList

    val customCastImage: ImageProperties?
        get() = videoData?.customCastImage

    /** Where playback starts, in milliseconds. */
    var seekTime: Long = videoData?.seekTime ?: 0L

    /** When the download's licence was had and the download requested; null: not yet. */
    var licenseTimestamp: Date?
        get() = videoData?.licenseTimestamp
        set(value) {
            videoData?.licenseTimestamp = value
        }

    override var isDownloadDeleted: Boolean
        get() = videoData?.isDeleted ?: false
        set(value) {
            videoData?.isDeleted = value
        }

    override var isDownloadError: Boolean
        get() = videoData?.isError ?: false
        set(value) {
            videoData?.isError = value
        }

    override val isUserPaused: Boolean
        get() = videoData?.isUserPaused ?: false

    /** A download request is under way (a second one is not started). */
    override var isWaitingToDownload: Boolean = false

    override var isWaitingToRenewLicense: Boolean = false

    override val exceedsMemoryAvailable: Boolean
        get() = errorStatus == VideoParams.ErrorStatus.INSUFFICIENT_SPACE

    override var isSelected: Boolean
        get() = videoData?.isSelected ?: false
        set(value) {
            videoData?.isSelected = value
        }

    override var isSelectable: Boolean
        get() = videoData?.isSelectable ?: false
        set(value) {
            videoData?.isSelectable = value
        }

    override var isFocused: Boolean
        get() = videoData?.isFocused ?: false
        set(value) {
            videoData?.isFocused = value
        }

    // DRM, for ExoPlayer

    fun hasDRM(): Boolean = !videoData?.videoDRM?.licenseUrl.isNullOrEmpty()

    val drmLicenseURL: String?
        get() = videoData?.videoDRM?.licenseUrl

    val drmScheme: String?
        get() = videoData?.videoDRM?.scheme

    val drmRequestProperties: Array<String>
        get() = videoData?.videoDRM?.requestProperties?.toTypedArray() ?: arrayOf()

    /**
     * The stream's file extension ("m3u8", "mpd", "mp4"...): the one the video data names, else
     * the url's, else that of a content uri's type; null when none is known.
     */
    fun getVideoExtension(context: Context?): String? {
        videoData?.videoExtension?.takeIf { it.isNotEmpty() }?.let { return it }
        val uri = Uri.parse(videoStreamURL)
        if (uri.scheme == "content") {
            return context?.contentResolver?.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        }
        return MimeTypeMap.getFileExtensionFromUrl(videoStreamURL).takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)
    }

    override fun updateVideoParams(videoData: VideoData?) {
        if (videoData != null) {
            this.videoData = videoData
        }
    }

    // Lookups

    /** The video data from the downloads' storage when it is stored there, else from the API. */
    override fun findVideoParamsData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean =
        if (videoData?.hasOfflineData == true) findOfflineVideoParamsData(videoFeatureView, onResult)
        else findOnlineVideoParamsData(videoFeatureView, onResult)

    /**
     * Refreshes the video data from the app's API, keeping its storage id and licence time;
     * false when the view can't ask for it.
     */
    override fun findOnlineVideoParamsData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean {
        val current = videoData
        val started = current != null && videoFeatureView?.fetchVideoDataFromApi(current) { fetched ->
            val found = fetched.isValidVideoData()
            if (found) {
                fetched.id = current.id
                fetched.licenseTimestamp = fetched.licenseTimestamp ?: current.licenseTimestamp
                updateVideoParams(fetched)
            }
            onResult(found)
        } == true
        if (!started) onResult(false)
        return started
    }

    /** Reads the video data back from the downloads' storage; false when the view can't. */
    override fun findOfflineVideoParamsData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean {
        val started = videoFeatureView?.fetchVideoDataFromLocalStorage(videoData) { stored ->
            val found = stored.isValidVideoData()
            if (found) updateVideoParams(stored)
            onResult(found)
        } == true
        if (!started) onResult(false)
        return started
    }

    override fun findVideoStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean =
        findVideoStreamData(videoFeatureView, onResult) {}

    /** The downloaded copy when the offline catalog has one, else the stream online. */
    override fun findVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit,
        onErrorToIgnore: () -> Unit
    ): Boolean {
        var answered = false
        val started = findOfflineVideoStreamData(videoFeatureView) { found ->
            answered = true
            if (found) onResult(true) else findOnlineVideoStreamData(videoFeatureView, onResult, onErrorToIgnore)
        }
        return started || answered || findOnlineVideoStreamData(videoFeatureView, onResult, onErrorToIgnore)
    }

    override fun findVideoParamsAndStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean =
        findVideoParamsData(videoFeatureView) { findVideoStreamData(videoFeatureView, onResult) }

    override fun findOnlineVideoParamsAndStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean =
        findOnlineVideoParamsData(videoFeatureView) { found ->
            if (found) findOnlineVideoStreamData(videoFeatureView, onResult) {} else onResult(false)
        }

    override fun findOfflineVideoParamsAndStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean =
        findOfflineVideoParamsData(videoFeatureView) { found ->
            if (found) findOfflineVideoStreamData(videoFeatureView, onResult) else onResult(false)
        }

    /** Stores the video data (it then has its storage id); false when the view can't. */
    override fun saveVideoParamsDataOnLocalStorage(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean {
        val started = videoFeatureView?.saveVideoDataOnLocalStorage(videoData) { id -> onResult(id != null && id >= 0) } == true
        if (!started) onResult(false)
        return started
    }

    // Downloads

    override fun deleteVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean =
        deleteVideo(videoFeatureView, false, onResult)

    override fun retryVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        isDownloadError = false
        return downloadVideo(videoFeatureView, onResult)
    }

    override fun pauseVideoDownloadByUser(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        videoData?.isUserPaused = true
        return pauseVideoDownload(videoFeatureView, onResult)
    }

    /**
     * Until when the download may be kept: the expiry that the API gave for its licence, else
     * the download's start (now, before it starts) plus the download settings' period; null when
     * neither limits it.
     */
    override fun maxDownloadPeriod(videoFeatureView: DownloadView?): Date? {
        videoData?.renewLicenseTimestamp?.let { return it }
        val maxPeriod = (videoFeatureView?.downloadSettings ?: MultiPlayerViewSettings.downloadSettings).maxPeriod
        if (maxPeriod <= 0) return null
        return Date((licenseTimestamp ?: Date()).time + maxPeriod)
    }

    /** Milliseconds until the download expires (0 once it has), -1 when it never does. */
    override fun timeLeftToDownloadExpireMilliseconds(videoFeatureView: DownloadView?): Long =
        maxDownloadPeriod(videoFeatureView)?.let { maxOf(0L, it.time - System.currentTimeMillis()) } ?: -1L

    /** Whole days until the download expires, -1 when it never does. */
    override fun timeLeftToDownloadExpireDays(videoFeatureView: DownloadView?): Long =
        timeLeftToDownloadExpireMilliseconds(videoFeatureView).let { if (it < 0) -1L else TimeUnit.MILLISECONDS.toDays(it) }

    override fun isDownloadExpired(videoFeatureView: DownloadView?): Boolean =
        licenseTimestamp != null && timeLeftToDownloadExpireMilliseconds(videoFeatureView) == 0L

    /**
     * Asks the app's API for the video data again, whose licence expiry then replaces the stored
     * one.
     */
    override fun renewLicense(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        val current = videoData
        isWaitingToRenewLicense = true
        val started = current != null && videoFeatureView?.fetchVideoDataFromApi(current) { fetched ->
            isWaitingToRenewLicense = false
            val renewed = fetched.isValidVideoData() && fetched.renewLicenseTimestamp != null
            if (renewed) {
                current.renewLicenseTimestamp = fetched.renewLicenseTimestamp
                if (videoFeatureView?.saveDownloadDataOnLocalStorage(this, onResult) == null) onResult(false)
            } else {
                onResult(false)
            }
        } == true
        if (!started) {
            isWaitingToRenewLicense = false
            onResult(false)
        }
        return started
    }

    /** Reports a failed download to the analytics. */
    override fun trackRollbarErrors(analytics: Analytics) {
        if (isDownloadError) {
            analytics.track(
                VideoPlaybackFailureEvent(
                    videoStreamURL,
                    videoData?.videoId?.toString().orEmpty(),
                    adConfigId.orEmpty(),
                    "",
                    errorStatus.name,
                    downloadStatusMessage
                )
            )
        }
    }

    companion object {
        /**
         * The params of the player that the app's settings name, for the video data (a new,
         * empty one when null).
         */
        fun createPlayVideoParams(videoData: VideoData?): PlayVideoParams {
            val data = videoData ?: VideoData.createVideoData()
            return when (MultiPlayerViewSettings.playerSettings.currentPlayerType) {
                PlayerSettings.PlayerType.EXOPLAYER -> ExoplayerPlayVideoParams(data)
                PlayerSettings.PlayerType.BRIGHTCOVE, null -> BrightcovePlayVideoParams(data)
            }
        }

        /** The params for the item's video data; null when it has none. */
        fun createPlayVideoParams(playlistItemData: PlaylistItemData?): PlayVideoParams? =
            playlistItemData?.videoData?.let { createPlayVideoParams(it) }

        /** The params for a video given by its stream (url or video id) and its details. */
        fun createPlayVideoParams(
            id: Long?,
            assetName: String?,
            assetId: String?,
            videoId: String?,
            videoStreamURL: String?,
            accountData: BrightcoveAccountData?,
            videoDRM: VideoInfoDrm?,
            adConfigId: String?,
            adTargetingParametersList: List<AdTargetingParameter>?,
            videoExtension: String?,
            seekTime: Long = 0L
        ): PlayVideoParams = createPlayVideoParams(
            VideoData.createVideoData(
                id = id,
                assetName = assetName,
                assetId = assetId,
                videoId = videoId,
                videoStreamURL = videoStreamURL,
                accountData = accountData,
                videoDRM = videoDRM,
                adConfigId = adConfigId,
                adTargetingParametersList = adTargetingParametersList,
                videoExtension = videoExtension,
                seekTime = seekTime
            )
        )
    }
}
