package uk.brinerix.multiplayerview.data.models

import java.net.URI
import java.util.Date
import kotlin.jvm.Transient
import uk.brinerix.analytics.Analytics
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

/**
 * Object that keeps the same data of a single video.
 * Also is used to keep the video data in a playlist.
 */
abstract class PlaylistItemData: VideoParams {
    @Transient
    internal var videoParams: VideoParams? = null
        get() {
            // The field is @Transient, so a deserialized item starts with it null. The first read
            // rebuilds it through createPlayVideoParams(0), which starts from zero seconds rather
            // than from any earlier position. Every `videoParams?.` access in this class goes
            // through this getter, so even a plain read such as `name` or `isSelected` can trigger
            // that build. Assigning null forces a fresh build on the next read.
            if (field == null) {
                field = createPlayVideoParams(0)
            }
            return field
        }

    /**
     * Returns true if this element is offline available.
     */
    val hasOfflineData: Boolean
        get() {
            // A missing videoParams or videoData counts as having no offline data.
            return videoParams?.videoData?.hasOfflineData ?: false
        }

    /** Check if the [videoParams] exists and is valid
     *
     * @return true if the [videoParams] exists and is valid
     */
    fun isValidVideoData(): Boolean {
        // A missing videoParams or videoData counts as invalid.
        return videoParams?.videoData?.isValidVideoData() ?: false
    }

    /**
     * Checks if the ID of [otherPlaylistItemData] is the same as this object ID.
     *
     * @param otherPlaylistItemData data from another video.
     * @return true if both item data is the same item.
     */
    open fun isSameItemId(otherPlaylistItemData: PlaylistItemData?): Boolean {
        // A null argument makes the left side null, which never equals this item's non-null id, so
        // the result is false.
        return otherPlaylistItemData?.getPlaylistItemId() == this.getPlaylistItemId()
    }

    /**
     * Checks if the video data is the same as [otherVideoData].
     *
     * @param otherVideoData the video data to check
     * @return true if is the same video
     */
    fun isSameVideoData(otherVideoData: VideoData?): Boolean {
        // False whenever videoParams or its videoData is null, even if otherVideoData is also
        // null.
        return videoParams?.videoData?.isSameVideoData(otherVideoData) ?: false
    }

    /**
     * Checks if the url video is the same as [videoUrl].
     *
     * @param videoUrl url video to proof
     * @return true if this object contains that url data.
     */
    fun isSameVideoUrl(videoUrl: String?): Boolean {
        // Plain equality on nullable strings: if both this item's stream URL and videoUrl are
        // null, the result is true. The same holds when videoParams or videoData is null and
        // videoUrl is null.
        return videoParams?.videoData?.videoStreamURL == videoUrl
    }

    /**
     * Checks if the account data of this object is the same as [otherData].
     *
     * @param otherData account data to check.
     * @return true if has the same account data.
     */
    fun isSameAccountData(otherData: BrightcoveAccountData?): Boolean {
        // False whenever videoParams, videoData or accountData is null, even if otherData is also
        // null.
        return videoParams?.videoData?.accountData?.isSameData(otherData) ?: false
    }

    /**
     * Forwards the error tracking of the [videoParams] to [analytics].
     *
     * @param analytics that track the errors.
     */
    override fun trackRollbarErrors(analytics: Analytics) {
        // Nothing is tracked when videoParams is null.
        videoParams?.trackRollbarErrors(analytics)
    }

    /**
     * Gets the video data for the internal [videoParams].
     */
    override var videoData: VideoData?
        get() = videoParams?.videoData
        set(value) {
            // Writes are dropped when videoParams is null.
            videoParams?.videoData = value
        }

    /**
     * Gets the name of the [videoParams].
     */
    override val name: String
        get() {
            // An empty name stands for missing params. Callers that need a label must handle the
            // empty case.
            return videoParams?.name ?: ""
        }

    /**
     * Gets the image uri to be used for this item.
     */
    override val imageUri: URI?
        get() {
            return videoParams?.imageUri
        }

    /**
     * Returns whether the [videoParams] is allowed to be playback in offline mode or not.
     *
     * @return true if the offline playback is allowed.
     */
    override val isOfflinePlaybackAllowed: Boolean
        get() {
            // Unlike the other flags, this one falls back to true, so a missing videoParams allows
            // offline playback.
            return videoParams?.isOfflinePlaybackAllowed ?: true
        }

    /**
     * Returns whether the [videoParams] playback is a paid content.
     *
     * @return true if this video is a paid content.
     */
    override val isPaidItem: Boolean
        get() {
            return videoParams?.isPaidItem ?: false
        }

    /**
     * Returns whether the video has been already downloaded.
     *
     * @return true if this video is already downloaded.
     */
    override val isAlreadyDownloaded: Boolean
        get() {
            return videoParams?.isAlreadyDownloaded ?: false
        }

    /**
     * Determines if this content has DRM associated to it or not.
     *
     * @return true if this content is DRM free.
     */
    override val isDrmFree: Boolean
        get() {
            return videoParams?.isDrmFree ?: false
        }

    /**
     * Gets the size of the video, or -1 if not available.
     *
     * @return video size.
     */
    override val videoSize: Long
        get() {
            // -1 marks an unknown size, so callers must check for it before using the value as a
            // byte count.
            return videoParams?.videoSize ?: -1L
        }

    /**
     * Check if the video download exceeds the memory available from storage.
     *
     * @return true if exceeds the memory available.
     */
    override val exceedsMemoryAvailable: Boolean
        get() {
            return videoParams?.exceedsMemoryAvailable ?: false
        }

    /**
     * Gets the current download status.
     * By default is DownloadStatus.UNKNOWN.
     *
     * @return download status.
     */
    override val downloadStatus: VideoParams.DownloadStatus
        get() {
            // Falls back to UNKNOWN rather than NOT_QUEUED, so isDownloadNotQueued stays false for
            // an item without params.
            return videoParams?.downloadStatus ?: VideoParams.DownloadStatus.UNKNOWN
        }

    /**
     * Gets the current error status.
     * By default is ErrorStatus.NONE.
     *
     * @return error status.
     */
    override val errorStatus: VideoParams.ErrorStatus
        get() {
            // Falls back to NONE, meaning no error is reported for an item without params.
            return videoParams?.errorStatus ?: VideoParams.ErrorStatus.NONE
        }

    /**
     * Gets the current download progress.
     * By default is -1.
     *
     * @return download progress
     */
    override val downloadProgress: Double
        get() {
            // -1.0 marks an unknown progress and is not a valid percentage.
            return videoParams?.downloadProgress ?: -1.0
        }

    /**
     * Gets a human-friendly message about the download status.
     *
     * @return download status message
     */
    override val downloadStatusMessage: String
        get() {
            // An empty message stands for missing params.
            return videoParams?.downloadStatusMessage ?: ""
        }

    /**
     * Returns true if the download status is [VideoParams.DownloadStatus.NOT_QUEUED]
     *
     * @return true if is not queued
     */
    override val isDownloadNotQueued: Boolean
        get() {
            return videoParams?.isDownloadNotQueued ?: false
        }

    /**
     * Returns true if the download status is [VideoParams.DownloadStatus.PENDING]
     *
     * @return true if pending
     */
    override val isDownloadPending: Boolean
        get() {
            return videoParams?.isDownloadPending ?: false
        }

    /**
     * Returns true if the download is in progress.
     *
     * @return true if is in progress
     */
    override val isDownloadInProgress: Boolean
        get() {
            return videoParams?.isDownloadInProgress ?: false
        }

    /**
     * Returns true if the download status is [VideoParams.DownloadStatus.PAUSED]
     *
     * @return true if is paused
     */
    override val isDownloadPaused: Boolean
        get() {
            return videoParams?.isDownloadPaused ?: false
        }

    /**
     * Returns true if the download status is [VideoParams.DownloadStatus.FINISHED]
     *
     * @return true if is finished
     */
    override val isDownloadFinished: Boolean
        get() {
            return videoParams?.isDownloadFinished ?: false
        }

    /**
     * Returns true if the download status is [VideoParams.DownloadStatus.IN_PROGRESS]
     *
     * @return true if is downloading
     */
    override val isDownloading: Boolean
        get() {
            return videoParams?.isDownloading ?: false
        }

    /**
     * Return true if the download has been deleted by an user.
     *
     * @return true if download has been deleted by the user.
     */
    override var isDownloadDeleted: Boolean
        get() {
            return videoParams?.isDownloadDeleted ?: false
        }
        set(value) {
            // Writes are dropped when videoParams is null, so the getter keeps returning false.
            videoParams?.isDownloadDeleted = value
        }

    /**
     * Return true if the download has failed.
     *
     * @return true if download has failed.
     */
    override var isDownloadError: Boolean
        get() {
            return videoParams?.isDownloadError ?: false
        }
        set(value) {
            // Writes are dropped when videoParams is null.
            videoParams?.isDownloadError = value
        }

    /**
     * Gets the duration of the video, if it is available or -1 otherwise.
     *
     * @return video duration.
     */
    override val videoDuration: Int
        get() {
            // -1 marks an unknown duration.
            return videoParams?.videoDuration ?: -1
        }

    /**
     * Returns true if the video is waiting to download.
     *
     * @return true if is waiting to download
     */
    override var isWaitingToDownload: Boolean
        get() {
            return videoParams?.isWaitingToDownload ?: false
        }
        set(value) {
            // Writes are dropped when videoParams is null.
            videoParams?.isWaitingToDownload = value
        }

    /**
     * Returns true if the video is waiting to renewLicense.
     *
     * @return true if is waiting to renewLicense
     */
    override var isWaitingToRenewLicense: Boolean
        get() {
            return videoParams?.isWaitingToRenewLicense ?: false
        }
        set(value) {
            // Writes are dropped when videoParams is null.
            videoParams?.isWaitingToRenewLicense = value
        }


    /**
     * Gets the state that determines if this video is selected/current playing.
     */
    override var isSelected: Boolean
        get() = videoParams?.isSelected ?: false
        set(value) {
            // Writes are dropped when videoParams is null, so the item keeps reporting not
            // selected.
            videoParams?.isSelected = value
        }
    /**
     * Gets the state that determines if this video is focused.
     */
    override var isFocused: Boolean
        get() = videoParams?.isFocused ?: false
        set(value) {
            videoParams?.isFocused = value
        }

    /**
     * Gets the state that determines if this position of the playlist is selectable.
     * Look out this is how it works by default:
     *
     * isSelectable == true means can be selected and played
     * isSelectable == false means do not select it
     */
    override var isSelectable: Boolean
        get() = videoParams?.isSelectable ?: false
        set(value) {
            // Without videoParams the item reads as not selectable, and writes are dropped.
            videoParams?.isSelectable = value
        }

    /**
     * Check if the user has paused the video.
     *
     * @return true if the user has paused the video.
     */
    override val isUserPaused: Boolean
        get() {
            return videoParams?.isUserPaused ?: false
        }

    override fun updateVideoParams(videoData: VideoData?) {
        // Forwards the new videoData to the wrapped params. Nothing happens when videoParams is
        // null.
        videoParams?.updateVideoParams(videoData)
    }

    /**
     * Finds the video params and stream data of the [videoParams],
     * using the [videoFeatureView] as the view related to this item.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult that will be called once the data was fetched.
     * @return true if can fetch the data if needs, false otherwise.
     */
    override fun findVideoParamsAndStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        // The view is refreshed before the call and again inside the callback. This lets it show
        // the item both as the request starts and once it completes. If videoParams is null, the
        // method returns false and onResult is never invoked, so callers must not wait on it in
        // that case.
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findVideoParamsAndStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun findOnlineVideoParamsAndStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findOnlineVideoParamsAndStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun findOfflineVideoParamsAndStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findOfflineVideoParamsAndStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun findVideoParamsData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findVideoParamsData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun findOnlineVideoParamsData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findOnlineVideoParamsData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun findOfflineVideoParamsData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findOfflineVideoParamsData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun findVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findVideoStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Like the two-argument form, but onErrorToIgnore is passed through unchanged. It does not
     * trigger the extra view refresh that onResult gets.
     */
    override fun findVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit,
        onErrorToIgnore: () -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findVideoStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            },
            onErrorToIgnore
        ) ?: false
    }

    /**
     * onErrorToIgnore is passed through unchanged, without the view refresh that wraps onResult.
     */
    override fun findOnlineVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit,
        onErrorToIgnore: () -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findOnlineVideoStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            },
            onErrorToIgnore
        ) ?: false
    }

    override fun findOfflineVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.findOfflineVideoStreamData(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Saves the video params data of the [videoParams] on the local storage.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult that will be called once the data was saved.
     * @return true if can save the data, false otherwise.
     */
    override fun saveVideoParamsDataOnLocalStorage(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.saveVideoParamsDataOnLocalStorage(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun saveCacheVideoDataOnLocalStorage(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.saveCacheVideoDataOnLocalStorage(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Download the video data in this object, it will use the [videoFeatureView] to give information
     * about the [VideoParams.DownloadStatus].
     *
     * @param videoFeatureView used to give information about the [VideoParams.DownloadStatus]
     * @param onResult to be called when the video data was downloaded.
     * @return true if the video download can start, false otherwise.
     */
    override fun downloadVideo(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.downloadVideo(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Delete the video data in this object, it will use the [videoFeatureView] to give information
     * about the [VideoParams.DownloadStatus].
     *
     * @param videoFeatureView used to give information about the [VideoParams.DownloadStatus]
     * @param onResult to be called when the video data was deleted.
     * @return true if the video delete can start, false otherwise.
     */
    override fun deleteVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit): Boolean {
        // The two-argument form always passes false for checkVideoExpiredToDelete.
        return deleteVideo(videoFeatureView, false, onResult)
    }

    override fun deleteVideo(videoFeatureView: DownloadView?, checkVideoExpiredToDelete: Boolean, onResult: (Boolean) -> Unit): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.deleteVideo(
                videoFeatureView,
                checkVideoExpiredToDelete,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun pauseVideoDownloadByUser(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        // These flags are set before the first view refresh, so that refresh already shows a user
        // pause with no error. Both writes go through videoParams. userPaused is skipped when
        // videoData is null.
        videoData?.isUserPaused = true
        isDownloadError = false
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.pauseVideoDownloadByUser(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun pauseVideoDownload(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.pauseVideoDownload(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun resumeVideoDownload(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.resumeVideoDownload(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun retryVideoDownload(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.retryVideoDownload(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }


    /**
     * Initialize the buy action for this item.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult to be called when the buy action has finished.
     * @return true if so.
     */
    override fun buyVideo(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.buyVideo(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Initialize the rent action for this item.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult to be called when the rent action has finished.
     * @return true if so.
     */
    override fun rentVideo(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.rentVideo(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Requests the size of the video.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult called when the request is done.
     * @return true if so.
     */
    override fun getVideoSize(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.getVideoSize(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Requests the current download status of the video.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult called when the request is done.
     * @return true if so.
     */
    override fun getVideoDownloadStatus(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.getVideoDownloadStatus(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    /**
     * Renews the license of the downloaded video.
     *
     * @param videoFeatureView that is updated with this item.
     * @param onResult called when the renewal has finished.
     * @return true if so.
     */
    override fun renewLicense(
        videoFeatureView: DownloadView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        videoFeatureView?.updatePlaylistItem(this)
        return videoParams?.renewLicense(
                videoFeatureView,
            { result ->
                videoFeatureView?.updatePlaylistItem(this)
                onResult(result)
            }
        ) ?: false
    }

    override fun maxDownloadPeriod(videoFeatureView: DownloadView?): Date? {
        // Null when videoParams is null or it reports no period.
        return videoParams?.maxDownloadPeriod(videoFeatureView)
    }

    override fun isDownloadExpired(videoFeatureView: DownloadView?): Boolean {
        // Without videoParams the download is reported as not expired.
        return videoParams?.isDownloadExpired(videoFeatureView) ?: false
    }

    override fun timeLeftToDownloadExpireMilliseconds(videoFeatureView: DownloadView?): Long {
        // -1 marks that the remaining time is unknown, not that the download has expired.
        // isDownloadExpired answers that separately.
        return videoParams?.timeLeftToDownloadExpireMilliseconds(videoFeatureView) ?: -1L
    }

    override fun timeLeftToDownloadExpireDays(videoFeatureView: DownloadView?): Long {
        // Same -1 sentinel as the millisecond variant.
        return videoParams?.timeLeftToDownloadExpireDays(videoFeatureView) ?: -1L
    }

    /**
     * Creates a [PlayVideoParams] associated to this object with a custom [seekTime].
     *
     * @param seekTime of video time to play.
     * @return the object with the playback info.
     */
    fun createPlayVideoParamsFromVideoData(seekTime: Long): PlayVideoParams? {
        // Returns null when the factory returns null. Otherwise the given seekTime replaces
        // whatever seek time the factory set.
        return PlayVideoParams.createPlayVideoParams(this)?.let {
            it.seekTime = seekTime
            it
        }
    }

    /**
     * Gets the unique ID of the object for a playlist.
     *
     * @return the ID of the play video inside the playlist
     */
    abstract fun getPlaylistItemId(): String

    /**
     * Creates a [PlayVideoParams] for startWatchSeconds.
     *
     * @param startWatchSeconds video time to play from.
     *
     * @return the object to play the video on the player.
     */
    abstract fun createPlayVideoParams(startWatchSeconds: Long): PlayVideoParams?

    /**
     * Factories for a minimal item built from video data alone, for callers that have no concrete
     * subclass at hand.
     */
    companion object {
        /**
         * Creates a Playlist item data from its [videoParams].
         *
         * @param videoParams used to create the object.
         * @return the object with the minimum info for other functionalities.
         */
        fun createPlaylistItemData(videoParams: VideoParams?): PlaylistItemData {
            // Only the videoData is carried over. Selection, focus and download flags held by the
            // given videoParams are not copied into the new item. A null videoParams gives an item
            // whose videoData is null.
            return createPlaylistItemData(videoParams?.videoData)
        }

        /**
         * Creates a Playlist item data from its [videoData].
         *
         * @param videoData used to create the object data.
         * @return the object with the minimum info for other functionalities.
         */
        fun createPlaylistItemData(videoData: VideoData?): PlaylistItemData {
            // This item keeps only the captured videoData. Reading videoParams calls
            // createPlayVideoParams below, which builds the params from that captured value.
            return object : PlaylistItemData() {
                override fun createPlayVideoParams(startWatchSeconds: Long): PlayVideoParams {
                    return PlayVideoParams.createPlayVideoParams(videoData).apply {
                        seekTime = startWatchSeconds
                    }
                }

                override fun getPlaylistItemId(): String {
                    // If the captured videoData or its assetId is null, calling toString() on null
                    // gives the text "null". All such items then report the same id, and
                    // isSameItemId treats them as the same item.
                    return videoParams?.videoData?.assetId.toString()
                }
            }
        }
    }
}
