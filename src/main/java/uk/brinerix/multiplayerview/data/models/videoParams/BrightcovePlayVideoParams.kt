/*
 * Holds one video's Brightcove SDK state and runs its offline download lifecycle: it finds a
 * playable Video, then buys, rents, downloads, pauses, resumes, deletes, sizes and checks the
 * download status of that Video. A Video is found in the offline catalog, in the online catalog,
 * or built straight from the stream URL. Most async operations first clear their own result and
 * error pair, then get the Video through findVideoStreamData or one of its variants, then pass a
 * callback object (such as DeleteVideoOfflineCallback) to the offline catalog, and that object
 * writes the outcome back into this instance's internal fields. Download progress arrives through
 * the DownloadEventListener callbacks, which all go through onChangeDownloadState into
 * downloadVideoStatus, and downloadStatus, errorStatus and the derived flags are computed from
 * that field. License events arrive through processEvent into a LiveData, where a one-shot
 * observer picks out the events for its own video id.
 */
package uk.brinerix.multiplayerview.data.models.videoParams

import android.util.Log
import android.webkit.URLUtil
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.brightcove.player.edge.OfflineCallback
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventEmitterImpl
import com.brightcove.player.event.EventListener
import com.brightcove.player.exception.InvalidDownloadPathException
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Video
import com.brightcove.player.network.DownloadStatus as BrightcoveDownloadStatus
import com.brightcove.player.network.HttpRequestConfig
import com.brightcove.player.offline.ExternalFileCreator
import com.brightcove.player.offline.MediaDownloadable
import java.io.Serializable
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.IllegalCharsetNameException
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.concurrent.TimeUnit
import uk.brinerix.multiplayerview.data.models.CacheVideoData
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.utils.OfflineCatalogContainer
import uk.brinerix.multiplayerview.utils.OnlineCatalogContainer
import uk.brinerix.multiplayerview.utils.extensions.getAdConfigId
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.appContext

/**
 * One instance both sends the SDK requests and receives their outcomes. It is the EventListener
 * passed to the license requests, and createOfflineCatalog registers it as a download listener on
 * the offline catalog.
 */
class BrightcovePlayVideoParams(videoData: VideoData) : PlayVideoParams(videoData),
    EventListener, MediaDownloadable.DownloadEventListener {

    /**
     * Holds the last Video reported by a download callback whose id matched videoStreamURL. Only
     * onChangeDownloadState writes it.
     */
    private var onDownloadVideo: Video? = null

    /**
     * Only onDownloadStarted supplies these two values. Every other download callback passes null,
     * so they are overwritten with null on the next progress, pause or completion event.
     */
    private var onDownloadEstimatedSize: Long? = null
    private var onDownloadMediaProperties: Map<String, Serializable>? = null

    /**
     * Filled by findOfflineVideoStreamData. It wins over onlineVideo in the video getter.
     */
    private var offlineVideo: Video? = null
    /**
     * Wins over onlineVideoError in the videoError getter whenever it is neither null nor empty.
     */
    private var offlineVideoError: String? = null

    /**
     * Filled by findOnlineVideoStreamData, either from a catalog lookup or from Video.createVideo.
     * Once set, later online lookups return at once without a new request.
     */
    private var onlineVideo: Video? = null
    private var onlineVideoError: String? = null
    /**
     * Created lazily on the first catalog lookup, or adopted from another playlist item by
     * setupPlaylistItem. createCatalog always assigns its result here.
     */
    var catalog: OnlineCatalogContainer? = null
    /**
     * Most download methods return false when this is null. Its `?.` calls are then skipped, so no
     * request reaches the SDK.
     */
    var offlineCatalog: OfflineCatalogContainer? = null
    /**
     * Created once on the first lookup. The online and offline catalogs then share it.
     */
    var eventEmitter: EventEmitter? = null
    // For download progress
    private var downloadVideoStatus: BrightcoveDownloadStatus? = null
        set(value) {
            // A completed download reported as not queued again: reset the offline data
            if (field?.code == 8 && value?.code == 0){
                // Example: a status with code 8 (mapped to COMPLETE) followed by one with code 0
                // drops the cached offline Video and its error. The video getter then falls back
                // to onlineVideo, and videoData's id and the license timestamp go back to their
                // defaults.
                this.offlineVideo = null
                this.offlineVideoError = null
                this.videoData?.id = VideoData.defaultInstance.id
                this.licenseTimestamp = VideoData.defaultInstance.licenseTimestamp
            }
            // Assigned after the check so that the comparison above sees the previous code.
            field = value
        }
    /**
     * When non-empty, it forces errorStatus to DEFAULT whatever the status code is.
     * updateDownloadErrorState and the failed status queries write it.
     */
    internal var downloadVideoError: String? = null
    /**
     * Localized text resolved from the status's statusMessage resource in
     * updateDownloadVideoStatus. downloadStatusMessage exposes it as "" while null.
     */
    private var downloadVideoStatusMessage: String? = null
    // For deleting processes
    internal var deleteVideoError: String? = null
    /**
     * Mirrors into isDownloadDeleted, with null counting as false. So deleteVideo's reset to null
     * at its start also clears the deleted flag.
     */
    internal var deleteVideoResult: Boolean? = null
        set(value) {
            // Through the isDownloadDeleted setter, a true result also clears downloadVideoStatus,
            // so a successful delete drops the stored progress.
            isDownloadDeleted = value ?: false
            field = value
        }
    // For getting video download size
    internal var videoSizeError: String? = null
    /**
     * videoSize reports -1 while this is null, that is before getVideoSize succeeds or after it is
     * reset.
     */
    internal var videoSizeResult: Long? = null
    // For pausing download
    internal var pauseVideoDownloadError: String? = null
    /**
     * PauseVideoDownloadCallback stores the SDK's Int result here on success, and the error
     * message in the field above on failure.
     */
    internal var pauseVideoDownloadResult: Int? = null
    // For resuming download
    internal var resumeVideoDownloadError: String? = null
    /**
     * ResumeVideoDownloadCallback writes this on success and resumeVideoDownloadError on failure.
     */
    internal var resumeVideoDownloadResult: Int? = null
    // For purchasing video download
    internal var buyVideoError: String? = null
    /**
     * Reset to null at the start of every buyVideo call.
     */
    internal var buyVideoResult: Boolean? = null
    // For renting video download
    internal var rentVideoError: String? = null
    /**
     * Reset to null at the start of every rentVideo call.
     */
    internal var rentVideoResult: Boolean? = null

    /**
     * Reading prefers the offline error unless it is null or empty. Writing sets both errors, so
     * the operations that copy videoError into their own error field and then assign null clear
     * both sources at once.
     */
    internal var videoError: String?
        get() = if (offlineVideoError.isNullOrEmpty()) onlineVideoError else offlineVideoError
        set(value) {
            offlineVideoError = value
            onlineVideoError = value
        }
    /**
     * Reading prefers the offline copy over the online one. Writing replaces both, so assigning
     * null forgets every loaded Video.
     */
    var video: Video?
        get() = offlineVideo ?: onlineVideo
        set(value) {
            offlineVideo = value
            onlineVideo = value
        }
    /**
     * Marking the download deleted clears downloadVideoStatus. downloadProgress becomes -1, and
     * downloadStatus falls to its else branch, which gives ERROR, PENDING or UNKNOWN.
     */
    override var isDownloadDeleted: Boolean
        get() = super.isDownloadDeleted
        set(value) {
            if (value) {
                downloadVideoStatus = null
            }
            super.isDownloadDeleted = value
        }
    /**
     * Returns true when no Video is loaded yet, and otherwise defers to the Video's own flag.
     */
    override val isOfflinePlaybackAllowed: Boolean
        get() = video?.isOfflinePlaybackAllowed ?: true
    /**
     * The `== true` turns a missing Video or null flags into false, so only a loaded Video that is
     * owned or rented counts as paid.
     */
    override val isPaidItem: Boolean
        get() = video?.let {
            it.isOwned == true || it.isRented == true
        } == true
    override val isAlreadyDownloaded: Boolean
        get() = video?.let {
            it.isOfflineCopy
        } == true
    override val isDrmFree: Boolean
        get() = video?.let {
            it.isClearContent
        } == true
    /**
     * Returns -1 as a sentinel until getVideoSize stores an estimate.
     */
    override val videoSize: Long
        get() = videoSizeResult ?: -1
    /**
     * The videoData flags are checked before the SDK status code, so a pending or deleted record
     * overrides any code. For example, a stored code 2 still reads as PENDING while videoData
     * reports pending to download.
     */
    override val downloadStatus: VideoParams.DownloadStatus
        get() = if (videoData?.isPendingToDownload() == true)
            VideoParams.DownloadStatus.PENDING
        else if (videoData?.isDeleted == true)
            VideoParams.DownloadStatus.DELETING
        else {
            // Codes not listed below, for example 1006, map to ERROR when isDownloadError is set.
            // Otherwise they map to PENDING when a status exists and licenseTimestamp is set, and
            // to UNKNOWN when neither holds.
            when (downloadVideoStatus?.code) {
                // Code 0 reads as PENDING once a license timestamp has been recorded, and as
                // NOT_QUEUED before that.
                0 -> {if (licenseTimestamp != null){ VideoParams.DownloadStatus.PENDING} else VideoParams.DownloadStatus.NOT_QUEUED}
                1 -> VideoParams.DownloadStatus.PENDING
                -1 -> VideoParams.DownloadStatus.QUEUEING
                2 -> VideoParams.DownloadStatus.DOWNLOADING
                8 -> VideoParams.DownloadStatus.COMPLETE
                -4 -> VideoParams.DownloadStatus.PAUSED
                -3 -> VideoParams.DownloadStatus.DELETING
                else -> if (isDownloadError) {
                    VideoParams.DownloadStatus.ERROR
                } else if (downloadVideoStatus != null && licenseTimestamp != null){
                    VideoParams.DownloadStatus.PENDING
                } else {
                    VideoParams.DownloadStatus.UNKNOWN
                }
            }
        }
    /**
     * A non-empty downloadVideoError takes precedence over the code. downloadVideo stops without a
     * new attempt only when downloadStatus is ERROR and this returns INSUFFICIENT_SPACE.
     */
    override val errorStatus: VideoParams.ErrorStatus
        get() = if (!downloadVideoError.isNullOrEmpty()) {
            VideoParams.ErrorStatus.DEFAULT
        } else when (downloadVideoStatus?.code) {
            // Download manager error codes
            1006 -> VideoParams.ErrorStatus.INSUFFICIENT_SPACE
            1000,
            1001,
            1002,
            1004,
            1005,
            1007,
            1008,
            1009 -> VideoParams.ErrorStatus.DEFAULT
            else -> VideoParams.ErrorStatus.NONE
        }
    /**
     * Returns -1 after a delete or while no status is stored. Otherwise it returns the SDK
     * status's progress value.
     */
    override val downloadProgress: Double
        get() = if (isDownloadDeleted)
            -1.0
        else
            downloadVideoStatus?.progress ?: -1.0
    override val downloadStatusMessage: String
        get() = downloadVideoStatusMessage ?: ""
    override val isDownloadNotQueued: Boolean
        get() = downloadStatus == VideoParams.DownloadStatus.NOT_QUEUED
    override val isDownloadPending: Boolean
        get() = downloadStatus == VideoParams.DownloadStatus.PENDING
    /**
     * Example: a PAUSED status at progress 40.0 counts as in progress here, and isDownloading
     * below then excludes it. PENDING and COMPLETE never count, and neither does a progress of -1.
     */
    override val isDownloadInProgress: Boolean
        get() = downloadProgress >= 0f && !isDownloadFinished && downloadStatus != VideoParams.DownloadStatus.PENDING
    override val isDownloadPaused: Boolean
        get() =  downloadStatus == VideoParams.DownloadStatus.PAUSED
    override val isDownloadFinished: Boolean
        get() = downloadStatus == VideoParams.DownloadStatus.COMPLETE
    /**
     * Narrows isDownloadInProgress to downloads that are neither paused nor marked deleted.
     */
    override val isDownloading: Boolean
        get() = isDownloadInProgress && !isDownloadPaused && !isDownloadDeleted
    /**
     * The name is "" and videoDuration is -1 while no Video is loaded.
     */
    override val name: String
        get() = video?.name ?: ""
    override val imageUri: URI?
        get() = video?.stillImageUri
    override val videoDuration: Int
        get() = video?.duration ?: -1

    // Auxiliary function

    private fun observeAcquireLicenseEventOnce(
        videoFeatureView: VideoFeatureView?,
        video: Video,
        onResult: (onSuccess: Boolean, message: String?) -> Unit
    ): Boolean = videoFeatureView?.viewContext?.let {
        // Requires the view to be a LifecycleOwner, since the cast below needs it. The whole
        // method returns false without observing when the view or its viewContext is null.
        onAcquireLicenseEventLiveData.observe(videoFeatureView as LifecycleOwner,
            object : Observer<Event?> {
                override fun onChanged(event: Event?) {
                    val eventVideo = getEventVideo(event)
                    val message = getEventMessage(event)
                    // processEvent pushes events for every video, so any event whose Video id
                    // differs is ignored and the observer stays registered.
                    if (eventVideo?.id == video.id) {
                        // The observer removes itself on the first matching event, so onResult
                        // runs once per registration. It reports success only for the
                        // odrmLicenseAcquired event type.
                        onAcquireLicenseEventLiveData.removeObserver(this)
                        onResult(
                            event?.type == "odrmLicenseAcquired",
                            message
                        )
                    }
                }
            })

        // Returning true only means the observer was registered. The outcome comes later through
        // onResult.
        true
    } ?: false

    // Download process:

    override fun findOnlineVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (onFound: Boolean) -> Unit,
        onErrorToIgnore: () -> Unit
    ): Boolean {
        // With no stream URL yet, it first loads the params data and calls itself again once a URL
        // exists. The value returned is then that of findOnlineVideoParamsData, not that of the
        // lookup.
        if (videoStreamURL.isEmpty()){
            return findOnlineVideoParamsData(videoFeatureView) { found ->
                if (videoStreamURL.isNotEmpty()) {
                    findOnlineVideoStreamData(videoFeatureView, onResult, onErrorToIgnore)
                } else {
                    onResult(false)
                }
            }
        }

        // A cached online Video ends the call at once with a successful result.
        if (onlineVideo != null){
            onResult(true)
            return true
        } else {
            // Clears the Video and its error so that onVideo or onError below is the only source
            // of the new state.
            onlineVideo = null
            onlineVideoError = null

            // Get current context from video feature view
            val context = videoFeatureView?.viewContext

            // A string that is not a valid URL and contains no top-level asset name is treated as
            // a catalog video id. Valid URLs and asset paths fall through to direct Video creation
            // below.
            if (!URLUtil.isValidUrl(videoStreamURL)) {
                // A null context makes the asset list null, which also selects the catalog lookup.
                if (context?.resources?.assets?.list("")?.toList()?.firstOrNull { videoStreamURL.contains(it) } == null) {

                    // Get events listener for catalog
                    val listener = object : VideoListener() {
                        // A Video found in the catalog becomes the online Video before success is
                        // reported.
                        override fun onVideo(video: Video) {
                            this@BrightcovePlayVideoParams.onlineVideo = video
                            onResult(true)
                        }

                        override fun onError(error: String) {
                            // For an ignorable error it notifies the caller and repeats the lookup
                            // with the same listener, without the request config. Each further
                            // ignorable error therefore starts another lookup.
                            if (isErrorToIgnore(error)) {
                                onErrorToIgnore()
                                catalog?.findVideoByID(videoFeatureView, videoStreamURL, this)
                            } else {
                                onlineVideoError = error
                                onResult(false)
                            }
                        }
                    }

                    // Check if params has a http request configuration
                    val httpRequestConfig = createHttpRequestConfig()

                    // Reuses an existing emitter so that the catalogs keep sending to the same
                    // instance.
                    eventEmitter = eventEmitter ?: EventEmitterImpl()

                    // createCatalog also assigns the field, so the catalog is built at most once
                    // per instance unless it is reset.
                    catalog = catalog ?: createCatalog(eventEmitter)

                    catalog?.let { onlineCatalog ->
                        if (httpRequestConfig != null)
                            // Sends the lookup with the ad_config_id query parameter when an ad
                            // config id is set.
                            onlineCatalog.findVideoByID(videoFeatureView, videoStreamURL, httpRequestConfig, listener)
                        else
                            onlineCatalog.findVideoByID(videoFeatureView, videoStreamURL, listener)
                    }

                    // The return value tells only whether a request was sent. The lookup result
                    // arrives later through the listener.
                    return catalog != null
                }
            }

            // The delivery type follows the extension returned by getVideoExtension. For example,
            // "mpd" gives DASH, and any extension other than mp4, mpd or m3u8 gives UNKNOWN.
            onlineVideo = Video.createVideo(
                videoStreamURL,
                when (getVideoExtension(context)) {
                    "mp4" -> DeliveryType.MP4
                    "mpd" -> DeliveryType.DASH
                    "m3u8" -> DeliveryType.HLS
                    else -> DeliveryType.UNKNOWN
                }
            )

            // Direct creation completes synchronously, so onResult runs before this method
            // returns.
            onResult(true)

            return true

        }
    }

    override fun findOfflineVideoStreamData(
        videoFeatureView: VideoFeatureView?,
        onResult: (onFound: Boolean) -> Unit
    ) : Boolean {
        // Works like the online variant: with no URL yet, it loads the params data first and calls
        // itself again once a URL exists.
        if (videoStreamURL.isEmpty()){
            return findOfflineVideoParamsData(videoFeatureView) { found ->
                if (videoStreamURL.isNotEmpty()) {
                    findOfflineVideoStreamData(videoFeatureView, onResult)
                } else {
                    onResult(false)
                }
            }
        }

        // A cached offline Video reports success, and the method falls through to return true.
        if (offlineVideo != null){
            onResult(true)
        } else {

            offlineVideo = null
            offlineVideoError = null

            // Get events listener for catalog
            eventEmitter = eventEmitter ?: EventEmitterImpl()

            offlineCatalog = offlineCatalog ?: createOfflineCatalog(eventEmitter)

            // videoStreamURL serves as the offline video id, the same id that
            // onChangeDownloadState compares against.
            offlineCatalog?.findOfflineVideoById(videoStreamURL, object : OfflineCallback<Video?> {

                override fun onSuccess(video: Video?) {
                    offlineVideo = video
                    // A successful lookup that yields no Video is reported as not found.
                    onResult(video != null)
                }

                override fun onFailure(throwable: Throwable) {
                    offlineVideoError = throwable.message
                    onResult(false)
                }
            })

            // Returns true when a lookup was sent, even though its result comes later.
            return offlineCatalog != null
        }

        return true
    }

    override fun downloadVideo(
        videoFeatureView: DownloadView?,
        onResult: (onResult: Boolean) -> Unit
    ): Boolean {

        //If is already downloading, skip the rest of code and send result to success callback.
        if (isWaitingToDownload) {
            // A second call while a request is still outstanding reports success at once and
            // starts nothing. Every failure branch below clears isWaitingToDownload, and so does
            // onChangeDownloadState when the SDK reports this video.
            onResult(true)
            return true
        }

        //Set waiting to download true;
        isWaitingToDownload = true
        // Clearing the deleted flag also clears downloadVideoStatus, through the isDownloadDeleted
        // setter.
        isDownloadDeleted = false
        updateDownloadErrorState(false)
        // Passing null leaves the stored status unchanged, since updateDownloadVideoStatus ignores
        // a null status.
        updateDownloadVideoStatus(videoFeatureView, null)

        // Refuses to start when the view disallows new downloads and there is no saved record with
        // offline data. An existing offline record lets the flow continue even when new downloads
        // are disallowed.
        videoFeatureView?.getDownloadDataFromLocalStorage(this) { savedVideoData ->
            if ((savedVideoData == null || !savedVideoData.hasOfflineData) && !videoFeatureView.areNewDownloadsAllowed) {
                isWaitingToDownload = false
                updateDownloadErrorState(true)
                videoFeatureView.notifyDownloadError(this, object: (Boolean?) -> Unit {
                    override fun invoke(result: Boolean?) {
                        onResult(false)
                    }
                })
            } else {
                // Persists this item's download data before the SDK is asked anything. Every step
                // below runs inside that save's callback.
                videoFeatureView.saveDownloadDataOnLocalStorage(this, object : (Boolean?) -> Unit {

                    override fun invoke(result: Boolean?) {

                        // Without an offline catalog the flow fails right away and reports the
                        // error to the view.
                        if (offlineCatalog != null) {

                            // Refreshes downloadVideoStatus from the SDK, so the downloadStatus
                            // checked below reflects the catalog's current state.
                            getVideoDownloadStatus(
                                videoFeatureView
                            ) { found ->
                                val video = this@BrightcovePlayVideoParams.video
                                // found is false when the lookup failed, the status query failed,
                                // or the size estimate reported failure.
                                if (video == null || found.not()) {
                                    //Set waiting to download false;
                                    isWaitingToDownload = false
                                    updateDownloadErrorState(true, "No MP4 video to download.")
                                    videoFeatureView.notifyDownloadError(this@BrightcovePlayVideoParams,  object: (Boolean?) -> Unit {
                                        override fun invoke(result: Boolean?) {
                                            onResult(false)
                                        }
                                    })
                                } else {
                                    // A download that is already PENDING or DOWNLOADING is treated
                                    // as success. Any other status, including an ERROR other than
                                    // insufficient space, goes on to a new download attempt.
                                    when (downloadStatus) {
                                        VideoParams.DownloadStatus.PENDING, VideoParams.DownloadStatus.DOWNLOADING -> {
                                            //Set waiting to download false;
                                            isWaitingToDownload = false
                                            onResult(true)
                                            return@getVideoDownloadStatus
                                        }

                                        VideoParams.DownloadStatus.ERROR -> {
                                            if (errorStatus == VideoParams.ErrorStatus.INSUFFICIENT_SPACE) {
                                                //Set waiting to download false;
                                                isWaitingToDownload = false
                                                // This branch reports failure without calling
                                                // notifyDownloadError and without changing the
                                                // stored error state.
                                                onResult(false)
                                                return@getVideoDownloadStatus
                                            }
                                        }

                                        else -> {}
                                    }

                                    // Check if device has enough space.
                                    offlineCatalog?.estimateSize(video) { size ->
                                        // Requests the available media formats and downloads them
                                        val download = DownloadMediaFormatsAction(
                                            this@BrightcovePlayVideoParams, video, videoFeatureView, onResult
                                        )

                                        // The estimated size is checked against free space before
                                        // any license request. The download action built above
                                        // runs only from the license branches below.
                                        if (videoFeatureView.appContext.hasEnoughSpaceToDownload(size)) {
                                            // Check if video needs authentication
                                            getVideoOfflineLicenseStatus(
                                                video, videoFeatureView
                                            ) { offlineLicenseStatus ->
                                                when (offlineLicenseStatus) {
                                                    // Streaming-licensed content needs no extra license
                                                    // step, so the download starts directly.
                                                    VideoParams.OfflineLicenseStatus.STREAMING -> {
                                                        download()
                                                    }

                                                    VideoParams.OfflineLicenseStatus.DOWNLOAD -> {
                                                        // A purchase license must be acquired first. The
                                                        // download starts only after buyVideo reports
                                                        // success.
                                                        buyVideo(
                                                            videoFeatureView
                                                        ) { onPurchasedResult ->
                                                            if (onPurchasedResult) {
                                                                download()
                                                            } else {
                                                                //Set waiting to download false;
                                                                isWaitingToDownload =
                                                                    false
                                                                updateDownloadErrorState(
                                                                    true,
                                                                    "Can't buy video"
                                                                )
                                                                videoFeatureView.notifyDownloadError(
                                                                    this@BrightcovePlayVideoParams,
                                                                    object : (Boolean?) -> Unit {
                                                                        override fun invoke(
                                                                            result: Boolean?
                                                                        ) {
                                                                            onResult(
                                                                                false
                                                                            )
                                                                        }
                                                                    })
                                                            }
                                                        }
                                                    }

                                                    VideoParams.OfflineLicenseStatus.RENTAL -> {
                                                        // The rental flow runs only when maxDownloadPeriod
                                                        // yields a date, which is the same date rentVideo
                                                        // itself requires.
                                                        maxDownloadPeriod(
                                                            videoFeatureView
                                                        )?.let {
                                                            rentVideo(
                                                                videoFeatureView
                                                            ) { onRent ->
                                                                if (onRent) {
                                                                    download()
                                                                } else {
                                                                    //Set waiting to download false;
                                                                    isWaitingToDownload = false
                                                                    updateDownloadErrorState(true, "Can't rent video")
                                                                    videoFeatureView.notifyDownloadError(this@BrightcovePlayVideoParams,  object: (Boolean?) -> Unit {
                                                                        override fun invoke(result: Boolean?) {
                                                                            onResult(false)
                                                                        }
                                                                    })
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // No license applies, so success is reported without
                                                    // starting a download.
                                                    VideoParams.OfflineLicenseStatus.NONE -> {
                                                        onResult(true)
                                                    }

                                                    else -> {}
                                                }
                                            }
                                        } else {
                                            //Set waiting to download false;
                                            isWaitingToDownload = false
                                            // The space check failed, so the attempt ends with the
                                            // "Not enough space" error and the view is notified.
                                            updateDownloadErrorState(true, "Not enough space")
                                            videoFeatureView.notifyDownloadError(this@BrightcovePlayVideoParams,  object: (Boolean?) -> Unit {
                                                override fun invoke(result: Boolean?) {
                                                    onResult(false)
                                                }
                                            })
                                        }
                                    }
                                }


                            }
                        } else {
                            //Set waiting to download false;
                            isWaitingToDownload = false
                            // Clears the waiting flag, records the error and notifies the view,
                            // which then reports false.
                            updateDownloadErrorState(true, "Offline catalog not instantiate.")
                            videoFeatureView.notifyDownloadError(this@BrightcovePlayVideoParams,  object: (Boolean?) -> Unit {
                                override fun invoke(result: Boolean?) {
                                    onResult(false)
                                }
                            })
                        }
                    }
                })
            }
        }

        // Returns true when an offline catalog exists. The real outcome arrives through onResult.
        return offlineCatalog != null
    }

    override fun saveCacheVideoDataOnLocalStorage(
        videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ): Boolean {
        // With cached data disabled, it returns false at once and never calls onResult.
        if (MultiPlayerViewSettings.playerSettings.useCachedData.not()) return false

        // Once the params and stream data are resolved, the current Video is saved as cache data.
        // Success means the view's callback delivered a non-null string.
        return findVideoParamsAndStreamData(videoFeatureView) {
            videoFeatureView?.saveCacheVideoDataOnLocalStorage(
                CacheVideoData.createVideoData(video = video),
                object : (String?) -> Unit {
                    override fun invoke(result: String?) {
                        onResult(result != null)
                    }
                }
            )
        }
    }

    override fun deleteVideo(videoFeatureView: DownloadView?, checkVideoExpiredToDelete: Boolean, onResult: (Boolean) -> Unit) : Boolean {

        // Clearing the result also clears isDownloadDeleted through the setter above.
        deleteVideoResult = null
        deleteVideoError = null

        // findVideoStreamData always runs first, because `&&` evaluates left to right. The return
        // value is false when no offline catalog exists, even if the lookup started.
        return findVideoStreamData(videoFeatureView) {
            val video = this.video

            // Delete only when no expiration check is requested or the download has expired
            if (!checkVideoExpiredToDelete || isDownloadExpired(videoFeatureView)) {
                // Marking the item deleted also clears downloadVideoStatus, so progress reads -1
                // from here on.
                isDownloadDeleted = true

                // The local record is removed first. The SDK delete is requested only when that
                // removal did not return false and a Video exists.
                videoFeatureView?.removeDownloadDataFromLocalStorage(this, object : (Boolean?) -> Unit {
                    override fun invoke(result: Boolean?) {
                        if (result != false && video != null) {
                            offlineCatalog?.requestDelete(
                                video,
                                DeleteVideoOfflineCallback(this@BrightcovePlayVideoParams, onResult)
                            )
                        } else {
                            // This branch is reached when removal returned false or no Video
                            // exists. It reports true whenever there is no Video, and false when
                            // removal failed for a loaded Video.
                            onResult((result != null && result) || (video == null))
                        }
                    }
                })
            }
        } && offlineCatalog != null
    }

    override fun pauseVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit) : Boolean {

        pauseVideoDownloadResult = null
        pauseVideoDownloadError = null

        return findVideoStreamData(videoFeatureView) {
            val video: Video? = this.video

            // Pausing requires a successful lookup and a loaded Video. Otherwise the lookup's
            // error moves into pauseVideoDownloadError.
            if (it && (video != null))
                // The item's data is saved before the pause request. A save result of exactly
                // false aborts the pause.
                videoFeatureView?.saveDownloadDataOnLocalStorage(this, object : (Boolean?) -> Unit {

                    override fun invoke(result: Boolean?) {
                        if (result != false) {
                            offlineCatalog?.requestPause(
                                video,
                                PauseVideoDownloadCallback(this@BrightcovePlayVideoParams, onResult)
                            )
                        } else {
                            onResult(false)
                        }
                    }
                })
            else {
                // Copies the lookup error into the pause error, then clears both video error
                // sources through the videoError setter.
                pauseVideoDownloadError = this.videoError
                videoError = null
                onResult(false)
            }
        } && offlineCatalog != null
    }

    override fun resumeVideoDownload(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit) : Boolean {

        //If is already downloading, skip the rest of code and send result to success callback.
        if (isWaitingToDownload) {
            // Uses the same guard as downloadVideo: an outstanding request makes this return
            // success immediately.
            onResult(true)
            return true
        }

        resumeVideoDownloadResult = null
        resumeVideoDownloadError = null
        //Set waiting to download true;
        isWaitingToDownload = true
        // The user-paused flag is cleared before the save below, so the persisted record no longer
        // shows the item as paused by the user.
        videoData?.isUserPaused = false
        updateDownloadErrorState(false)
        // A null status leaves downloadVideoStatus as it was.
        updateDownloadVideoStatus(videoFeatureView, null)

        videoFeatureView?.saveDownloadDataOnLocalStorage(this, object : (Boolean?) -> Unit {

            override fun invoke(result: Boolean?) {
                // The resume request is sent only when isSuccessDownloading accepts the save
                // result. ResumeVideoDownloadCallback then clears isWaitingToDownload on either
                // outcome.
                if (isSuccessDownloading(result)) {
                    offlineCatalog?.requestResume(
                        video,
                        ResumeVideoDownloadCallback(this@BrightcovePlayVideoParams, videoFeatureView, onResult)
                    )
                } else
                    onResult(false)
            }
        })

        // Returns true when an offline catalog exists. The real outcome arrives through onResult.
        return offlineCatalog != null
    }

    override fun buyVideo(videoFeatureView: VideoFeatureView?, onResult: (Boolean) -> Unit) : Boolean {

        buyVideoResult = null
        buyVideoError = null

        return findVideoStreamData(videoFeatureView) {
            val video = this.video

            if (it && video != null) {

                // The license observer is registered before the purchase request, so the license
                // event that processEvent receives for this Video reaches BuyVideoHandler.
                observeAcquireLicenseEventOnce(
                    videoFeatureView,
                    video, BuyVideoHandler(this, onResult)
                )

                // Check if params has a http request configuration
                val httpRequestConfig = createHttpRequestConfig()

                // This instance is passed as the EventListener, so license events come back
                // through processEvent. The request config is added when an ad config id is set.
                httpRequestConfig?.let {
                    offlineCatalog?.requestPurchaseLicense(video, this, it)
                } ?: offlineCatalog?.requestPurchaseLicense(video, this)

            } else {
                // Copies the lookup error into buyVideoError and clears both video error sources.
                buyVideoError = videoError
                videoError = null
                onResult(false)
            }

        } && offlineCatalog != null
    }

    override fun rentVideo(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit) : Boolean {

        rentVideoResult = null
        rentVideoError = null

        return findVideoStreamData(videoFeatureView) {
            val video = this.video
            val maxDownloadPeriod: Date? = maxDownloadPeriod(videoFeatureView)

            if (it && video != null && maxDownloadPeriod != null) {

                // Adds ten seconds, as 10 000 ms, to the Video's duration value. For example, a
                // duration of 120 000 gives 130 000.
                var licenseDuration = video.duration + TimeUnit.SECONDS.toMillis(10)

                // The 48-hour value, 172 800 000 ms, is used only when the sum above is exactly
                // zero.
                if (licenseDuration == 0L)
                    licenseDuration = TimeUnit.HOURS.toMillis(48)

                // As in buyVideo, the observer is registered before the request so that the
                // matching license event is caught.
                observeAcquireLicenseEventOnce(
                    videoFeatureView,
                    video, RentVideoHandler(this, onResult)
                )

                // Check if params has a http request configuration
                val httpRequestConfig = createHttpRequestConfig()

                // Sends maxDownloadPeriod and licenseDuration with the rental request, adding the
                // ad config query when one is set.
                httpRequestConfig?.let {
                    offlineCatalog?.requestRentalLicense(
                        video,
                        maxDownloadPeriod,
                        licenseDuration,
                        this,
                        it
                    )
                } ?: offlineCatalog?.requestRentalLicense(
                    video, maxDownloadPeriod, licenseDuration, this
                )

            } else {
                // Also reached when maxDownloadPeriod is null. In that case rentVideoError
                // receives whatever videoError holds, which may be null.
                rentVideoError = videoError
                videoError = null
                onResult(false)
            }
        } && offlineCatalog != null
    }

    override fun getVideoSize(videoFeatureView: VideoFeatureView?,
        onResult: (Boolean) -> Unit
    ) : Boolean {

        videoSizeResult = null
        videoSizeError = null

        return findVideoStreamData(videoFeatureView) {
            val video = this.video

            if (it && video != null)
                // The size estimate goes to VideoSizeHandler, which receives the caller's
                // onResult.
                offlineCatalog?.estimateSize(video,
                    VideoSizeHandler(this, onResult)
                )
            else {
                // Copies the lookup error into videoSizeError and clears both video error sources.
                videoSizeError = videoError
                videoError = null
                onResult(false)
            }
        } && offlineCatalog != null
    }

    override fun getVideoDownloadStatus(videoFeatureView: DownloadView?, onResult: (Boolean) -> Unit):
            Boolean {

        // A null status leaves the stored status untouched. The fresh status is written in
        // onSuccess below.
        updateDownloadVideoStatus(videoFeatureView, null)

        return findVideoStreamData(videoFeatureView) {
            val video = this.video

            if (it && video != null)
                offlineCatalog?.getVideoDownloadStatus(
                    video, object : OfflineCallback<BrightcoveDownloadStatus> {

                        override fun onSuccess(status: BrightcoveDownloadStatus) {
                            // Stores the SDK status and its localized message. The size estimate
                            // that follows delivers the final onResult through
                            // EstimateSizeHandler.
                            updateDownloadVideoStatus(videoFeatureView, status)
                            offlineCatalog?.estimateSize(
                                video, EstimateSizeHandler(
                                    this@BrightcovePlayVideoParams, onResult
                                )
                            )
                        }

                        override fun onFailure(error: Throwable?) {
                            // The failure message goes into downloadVideoError, so errorStatus
                            // reads DEFAULT afterwards.
                            downloadVideoError = error?.message
                            onResult(false)
                        }

                    })
            else {
                downloadVideoError = videoError
                videoError = null
                onResult(false)
            }
        } && offlineCatalog != null
    }

    override fun timeLeftToDownloadExpireMilliseconds(videoFeatureView: DownloadView?): Long {
        // Starts from the base class's time left. A negative value there is replaced by the
        // license expiry below when one is set.
        var existingTimeLeft = super.timeLeftToDownloadExpireMilliseconds(videoFeatureView)

        // A set license expiry date replaces a negative or longer time left.
        video?.licenseExpiryDate?.let { videoExpiringDate ->
            if (videoExpiringDate.time != 0L) {
                // Clamps to 0 once the expiry has passed. For example, an expiry 5 000 ms in the
                // past gives 0.
                val videoTimeLeft = (videoExpiringDate.time - Date().time).let {
                    if (it < 0) 0 else it
                }

                // Keeps the smaller of the two values. For example, with 3 000 ms left from the
                // base class and 5 000 ms to the license expiry, 3 000 stays; with -1 from the
                // base class, 5 000 is used. An expiry time of 0 is ignored.
                if (existingTimeLeft < 0 || existingTimeLeft >= videoTimeLeft) {
                    existingTimeLeft = videoTimeLeft
                }
            }
        }

        return existingTimeLeft
    }

    // for tracking video downloading progress
    fun updateDownloadErrorState(isError: Boolean, message: String? = if(isError) "download failed" else null) {
        // A call with true and no message records "download failed". A call with false clears the
        // message, so errorStatus then depends on the status code alone.
        isDownloadError = isError
        downloadVideoError = message
    }

    fun updateDownloadVideoStatus(
        videoFeatureView: VideoFeatureView?,
        videoDownloadStatus: BrightcoveDownloadStatus?
    ) {
        // A null status is ignored, so this method can set the status but never clear it.
        videoDownloadStatus?.let {
            downloadVideoStatus = videoDownloadStatus
            // statusMessage is used as a string resource id. When no view context is available,
            // the app context from MultiPlayerViewSettings resolves it.
            downloadVideoStatusMessage =
                (videoFeatureView?.viewContext ?: MultiPlayerViewSettings.app.context).getString(videoDownloadStatus.statusMessage)
        }
    }

    /**
     * Check if ads data params has ad config id. It's done encoding ad config id.
     * @return http request config with url query parameters inside.
     */
    fun createHttpRequestConfig(): HttpRequestConfig? {
        // Returns null when adConfigId is null or empty. Otherwise the id is URL-encoded as UTF-8
        // and sent as the ad_config_id query parameter.
        return adConfigId?.takeIf { it.isNotEmpty() }?.let { it ->
            val encodedValue = try {
                URLEncoder.encode(it, StandardCharsets.UTF_8.name())
            } catch (e: IllegalCharsetNameException) {
                // If encoding throws, the raw id is used as it is.
                it.toString()
            }
            HttpRequestConfig.Builder().addQueryParameter(
                "ad_config_id",
                encodedValue
            ).build()
        }
    }

    /**
     * Check if other http request config has the same values that current used.
     * @param field which will be compared.
     * @return true if both has the same ad config.
     */
    fun isSameAdConfigId(field: HttpRequestConfig?) =
        field?.let { getAdConfigId(it) } == adConfigId

    /**
     * Check if other video params has the same video cloud credentials as this one.
     * @param field video to extract video cloud credentials
     */
    fun isSameVideoCloudCredentials(field: BrightcovePlayVideoParams?): Boolean {

        // A null candidate never matches.
        if (field == null)
            return false

        // The account ids must match before the policy keys are compared. Two params whose
        // accountData are both null count as the same.
        if (field.videoData?.accountData?.accountId != videoData?.accountData?.accountId)
            return false

        return field.videoData?.accountData?.policyKey == videoData?.accountData?.policyKey
    }

    /**
     * Creates a new onlie catalog download script for this video params credential data.
     * @param eventEmitter is the listener who will react online catalog script.
     * @param catalog is the current online catalog container instance used by this video params.
     * @return an online catalog container object.
     */
    fun createCatalog(eventEmitter: EventEmitter? = null,
        catalog: OnlineCatalogContainer? = null
    ): OnlineCatalogContainer? =
        (if (eventEmitter != null && videoData != null)
            OnlineCatalogContainer.createCatalogContainer(eventEmitter, videoData?.accountData)
        else catalog).also {
            // Both branches assign the result to catalog. Passing only an existing container
            // adopts it, and passing neither argument sets the field to null.
            this.catalog = it
        }

    /**
     * Creates a new offline catalog download script for this video params credential data.
     * @param eventEmitter is the listener who will react offline catalog script.
     * @param catalog is the current offline catalog container instance used by this video params.
     * @return an offline catalog container object.
     */
    fun createOfflineCatalog(eventEmitter: EventEmitter? = null,
        catalog: OfflineCatalogContainer? = null
    ): OfflineCatalogContainer? =
        try {
            // The account data serves both as the credentials and as the local storage reference
            // for the offline container.
            val localStorageReference = videoData?.accountData
            val fileCreator = ExternalFileCreator()

            // A new container is created only when an emitter, video data and a downloads folder
            // all exist. Otherwise the container passed in is used, which may be null.
            if (eventEmitter != null
                && videoData != null
                && fileCreator.getDownloadsFolder(MultiPlayerViewSettings.app.context) != null
            ) OfflineCatalogContainer.createCatalogContainer(
                eventEmitter, localStorageReference,
                fileCreator
            ) else catalog
        } catch (e: InvalidDownloadPathException) {
            // An invalid download path falls back to the container passed in.
            e.printStackTrace()
            catalog
        }.also {
            // Assigning and registering happen together, so an adopted shared container also
            // receives this instance as a download listener. onChangeDownloadState then ignores
            // events that belong to other videos.
            offlineCatalog = it
            it?.addDownloadEventListener(this)
        }

    /**
     * Check if the error was normal and can be ignored.
     * @param error description of error.
     * @return true if error is normal, usually when no video is loaded.
     */
    fun isErrorToIgnore(error: String): Boolean {
        // Logs every error before classifying it.
        Log.e("Player Error", error)
        // Only these exact strings are ignorable, so any difference in wording or case counts as a
        // real error.
        return error == "Current video is null" || error == "Ad config not found"
                || error == "VIDEO_URLS_RETRIEVE_FAILURE" || error == "onLoadError: sourceId: -1"
    }

    //Live data and observers
    private val onAcquireLicenseEventLiveData = MutableLiveData<Event?>()

    // Events register

    override fun processEvent(event: Event) {
        // Logs a readable description of every received event.
        getEventMessage(event)?.let {
            Log.d(TAG, it)
        }
        // Setting a LiveData value must happen on the main thread. Observers registered by
        // observeAcquireLicenseEventOnce then decide whether the event concerns their video.
        onAcquireLicenseEventLiveData.value = event
    }

    /**
     * Returns null when the event or its "video" property is missing.
     */
    private fun getEventVideo(event: Event?) = event?.properties?.get("video") as Video?
    private fun getEventMessage(event: Event?): String? {
        // Builds a message naming the event's video for the known license event types, and falls
        // back to the event's toString for any other type.
        val eventVideo = getEventVideo(event)

        return when (val type = event?.type) {
            "odrmLicenseAcquired" -> "Successfully downloaded license for ${eventVideo?.name} video"
            "odrmLicenseError" -> "Error encountered while downloading license for ${eventVideo?.name} video"
            "odrmSourceNotFound",
            "odrmPlaybackNotAllowed" -> "Failed to downloaded license for ${eventVideo?.name} video: $type"

            else -> event.toString()
        }
    }

    // Download listener protocol

    private val TAG = "BrightcovePlayVideoParams"

    // Add a DownloadEventListener to the Catalog offlineCatalog to continue to listen for download
    // status.
    fun addDownloadEventListener(downloadEventListener: MediaDownloadable.DownloadEventListener) {
        // Does nothing when no offline catalog exists yet.
        offlineCatalog?.addDownloadEventListener(downloadEventListener)
    }

    // Remove a DownloadEventListener from the Catalog offlineCatalog.
    fun removeDownloadEventListener(downloadEventListener: MediaDownloadable.DownloadEventListener) {
        // Does nothing when no offline catalog exists.
        offlineCatalog?.removeDownloadEventListener(downloadEventListener)
    }

    // This callback receives download status when a download has been requested.
    override fun onDownloadRequested(video: Video) {
        // Requested, started, canceled and deleted events carry no status, so they leave
        // downloadVideoStatus as it was and only end the waiting state.
        onChangeDownloadState(video)
    }

    // This callback is called once the download has formally started.
    override fun onDownloadStarted(
        video: Video,
        estimatedSize: Long,
        mediaProperties: Map<String, Serializable>
    ) {
        // The only callback that supplies the estimated size and the media properties.
        onChangeDownloadState(video,
            estimatedSize = estimatedSize,
            mediaProperties = mediaProperties
        )
    }

    // This callback is called by the downloader with the progress.
    override fun onDownloadProgress(
        video: Video,
        status: BrightcoveDownloadStatus
    ) {
        // Each progress status replaces the stored one, so downloadProgress follows the SDK.
        onChangeDownloadState(video, status)
    }

    // This callback is called if the download has been paused.
    override fun onDownloadPaused(
        video: Video,
        status: BrightcoveDownloadStatus
    ) {
        // The paused status is stored, so downloadStatus reads PAUSED when its code is -4.
        onChangeDownloadState(video, status)
    }

    // This callback is called if the download had completed successfully.
    override fun onDownloadCompleted(
        video: Video,
        status: BrightcoveDownloadStatus
    ) {
        // A completion status with code 8 makes downloadStatus read COMPLETE.
        onChangeDownloadState(video, status)
    }

    // This callback is called if the download was canceled.
    override fun onDownloadCanceled(video: Video) {
        onChangeDownloadState(video)
    }

    // This callback is called if the download is successfully deleted.
    override fun onDownloadDeleted(video: Video) {
        onChangeDownloadState(video)
    }

    // This callback is called if the download fails.
    override fun onDownloadFailed(
        video: Video,
        status: BrightcoveDownloadStatus
    ) {
        // The failure status is stored. Its code then drives errorStatus, and 1006 maps to
        // INSUFFICIENT_SPACE.
        onChangeDownloadState(video, status)
    }

    private fun onChangeDownloadState(
        video: Video?,
        downloadStatus: BrightcoveDownloadStatus? = null,
        estimatedSize: Long? = null,
        mediaProperties: Map<String, Serializable>? = null,
    ) {
        // Compares the event's Video id with videoStreamURL, the id used for offline lookups. This
        // filters out events for other videos on a shared catalog.
        if (video?.id == videoStreamURL) {
            // Any event for this video ends the waiting state that downloadVideo and
            // resumeVideoDownload set.
            isWaitingToDownload = false
            onDownloadVideo = video
            // With a null view, the status message is resolved with the app context.
            updateDownloadVideoStatus(null, downloadStatus)
            // Callbacks without a size or media properties overwrite the previous values with
            // null.
            onDownloadEstimatedSize = estimatedSize
            onDownloadMediaProperties = mediaProperties
        }
    }

    /**
     * Find a similar catalog already created in playlist with same account data to
     * speed up instantiation of online and offline catalog.
     * @param eventEmitter which will watch for catalog actions.
     * @param playlist is the array of items to search a similar video params which has catalog already created.
     */
    fun setupPlaylistItem(
        eventEmitter: EventEmitter?,
        playlist: PlaylistData<PlaylistItemData>) {

        (playlist.filterPlaylistByAccountData(videoData?.accountData).firstOrNull { item ->
            (item?.videoParams as? BrightcovePlayVideoParams)?.let { params ->
                params.catalog?.isSameAccountData(videoData?.accountData) == true
                        && params.offlineCatalog?.isSameAccountData(videoData?.accountData) == true
            } == true }?.videoParams as
                BrightcovePlayVideoParams?
        ).let { videoParamsToBeReplaced ->

            videoParamsToBeReplaced?.catalog?.let{ createCatalog(null, it) }
                ?: createCatalog(eventEmitter)

            // A playlist item qualifies only when both its catalogs already match this account
            // data. Its containers are then adopted, both here and for the online catalog just
            // above. Otherwise new ones are built from eventEmitter, and both fields become null
            // when eventEmitter is null.
            videoParamsToBeReplaced?.offlineCatalog?.let{
                createOfflineCatalog(null, it) }
                ?: createOfflineCatalog(eventEmitter)
        }
    }
}
