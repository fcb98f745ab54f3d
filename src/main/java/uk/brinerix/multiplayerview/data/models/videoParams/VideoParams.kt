/*
 * Defines what a playable video item must offer: metadata, download state held both as a
 * DownloadStatus value and as boolean flags, selection and focus state, and operations to fetch
 * stream data online or offline, download, pause, resume, delete, buy, rent and renew licences.
 * Most operations take a nullable view plus an onResult callback and also return a Boolean. The
 * expiry queries instead answer directly, and trackRollbarErrors and updateVideoParams take no
 * view at all. Only members declared var may be assigned through this interface; the rest are
 * read-only to its callers.
 */
package uk.brinerix.multiplayerview.data.models.videoParams

import java.net.URI
import java.util.Date

import uk.brinerix.analytics.Analytics
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

interface VideoParams {
    //enums region
    enum class DownloadStatus {
        NOT_QUEUED,
        PENDING,
        QUEUEING,
        DOWNLOADING,
        COMPLETE,
        PAUSED,
        DELETING,
        ERROR,
        UNKNOWN,
    }
    /**
     * INSUFFICIENT_SPACE is the only specific cause; anything else surfaces as DEFAULT or NONE
     * through errorStatus.
     */
    enum class ErrorStatus {
        INSUFFICIENT_SPACE,
        DEFAULT,
        NONE
    }
    /**
     * What a download needs before the media is fetched: nothing more (STREAMING), a purchase
     * licence (DOWNLOAD), a rental licence (RENTAL), or it is not downloaded (NONE).
     */
    enum class OfflineLicenseStatus {
        STREAMING,
        DOWNLOAD,
        RENTAL,
        NONE
    }
    //endregion enums
    var videoData: VideoData?
    val videoDuration: Int
    val name: String
    /**
     * Nullable here, yet an implementation may declare it as non-null URI, since Kotlin allows
     * that narrowing on override.
     */
    val imageUri: URI?
    val isOfflinePlaybackAllowed: Boolean
    val isPaidItem: Boolean
    val isAlreadyDownloaded: Boolean
    val isDrmFree: Boolean
    /**
     * A Long, so sizes beyond the Int range fit.
     */
    val videoSize: Long
    val isUserPaused: Boolean
    val downloadStatus: DownloadStatus
    val downloadProgress: Double
    val downloadStatusMessage: String
    /**
     * One of the few writable download flags, alongside isWaitingToDownload,
     * isWaitingToRenewLicense and isDownloadDeleted, so callers can set or clear it directly.
     */
    var isDownloadError: Boolean
    val isDownloadNotQueued: Boolean
    val isDownloadPending: Boolean
    var isWaitingToDownload: Boolean
    var isWaitingToRenewLicense: Boolean
    val isDownloadInProgress: Boolean
    val isDownloadPaused: Boolean
    val isDownloadFinished: Boolean
    val isDownloading: Boolean
    var isDownloadDeleted: Boolean
    val errorStatus: ErrorStatus
    val exceedsMemoryAvailable: Boolean
    /**
     * Plain writable UI state, kept apart from the download state above.
     */
    var isSelected: Boolean
    var isSelectable: Boolean
    var isFocused: Boolean
    //region online
    fun findVideoParamsData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun findOnlineVideoParamsData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun findVideoStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    /**
     * Differs from the overload above only by the onErrorToIgnore callback.
     */
    fun findVideoStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit, onErrorToIgnore: () -> Unit): Boolean
    /**
     * videoFeatureView is nullable here as in every method, so implementations must accept null.
     */
    fun findOnlineVideoStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit, onErrorToIgnore: () -> Unit): Boolean
    fun findVideoParamsAndStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun findOnlineVideoParamsAndStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    //endregion online
    //region offline
    fun findOfflineVideoParamsData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun findOfflineVideoParamsAndStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun findOfflineVideoStreamData(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun saveVideoParamsDataOnLocalStorage(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    //endregion offline
    //region common
    fun downloadVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    fun saveCacheVideoDataOnLocalStorage(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun deleteVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    /**
     * Adds a checkVideoExpiredToDelete flag; the overload is picked by argument count.
     */
    fun deleteVideo(videoFeatureView: DownloadView?, checkVideoExpiredToDelete:Boolean, onResult: (Boolean) -> Unit): Boolean
    fun pauseVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    fun retryVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    fun pauseVideoDownloadByUser(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    fun resumeVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    fun buyVideo(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun rentVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    fun getVideoSize(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit): Boolean
    fun getVideoDownloadStatus(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    /**
     * Answers synchronously, with no callback, unlike the operations above.
     */
    fun isDownloadExpired(videoFeatureView: DownloadView?): Boolean
    /**
     * Returns Date?, so callers must handle a null result.
     */
    fun maxDownloadPeriod(videoFeatureView: DownloadView?): Date?
    fun timeLeftToDownloadExpireMilliseconds(videoFeatureView: DownloadView?): Long
    /**
     * Same question as the method above, also as a Long, but in days rather than milliseconds.
     */
    fun timeLeftToDownloadExpireDays(videoFeatureView: DownloadView?): Long
    fun renewLicense(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean
    /**
     * Takes an Analytics instance but no view or callback, and returns nothing.
     */
    fun trackRollbarErrors(analytics: Analytics)
    fun updateVideoParams(videoData:VideoData?)
    //endregion
}
