/*
 * Plays a live event stream full screen and keeps it in step with the event's status on the
 * server. onCreate reads the asset fields from the intent, builds the player view and registers
 * listeners on a LiveEventsUpdateTracker; the listener for EventStatus.ALL asks the presenter for
 * the status again, and each answer arrives in onStatusUpdated, which updates the overlays and
 * passes the mapped status back to the tracker. Video info arrives in onVideoInfo and starts
 * playback, while a FINISHED status fetches the asset details and hands over to PlayerActivity.
 * Player callbacks for errors and server stops go back into the same status path.
 */
package uk.brinerix.template.mvp.liveEvents.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityLiveEventPlayerBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.isVisible
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.managers.LiveEventsUpdateTracker
import uk.brinerix.template.managers.LiveEventsUpdateTracker.EventStatus
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.utils.ImageUtils

class LiveEventPlayerActivity : BaseActivity(), LiveEventPlayerView, PlayerCallbacks {

    private lateinit var binding: ActivityLiveEventPlayerBinding

    private lateinit var updateTracker: LiveEventsUpdateTracker
    /**
     * Counts DISCONNECTED and ERROR notifications from the tracker and is reset to 0 only when
     * another status arrives while the player is playing. Once it is 9 or more and the player is
     * not playing, the activity leaves; any value above 0 also makes an "available" status reload
     * the stream.
     */
    private var disconnectedRetries = 0
    /**
     * Read by managePlayerErrorOverlay to decide whether the overlay may be shown. It is set when
     * a disconnection comes while buffering or after retries, and after each player error; it is
     * cleared on "available".
     */
    private var playerHasError = false

    private lateinit var assetName: String
    private lateinit var castImageUrl: String
    private lateinit var portraitImageUrl: String
    private lateinit var landscapeImageUrl: String
    private var assetId: Int = 0
    private lateinit var videoId: String
    private lateinit var playlistId: String
    private var videoInfo: VideoInfoResponse? = null
    private var assetResponse: AssetResponse? = null

    /**
     * Lets FINISHED send only one asset details request. While it is set, onFetchAssetDetails
     * opens PlayerActivity, and onError clears it so a later FINISHED can try again.
     */
    private var isLoadingVodStream = false

    /**
     * Non-null while the 3-second hide timer runs. restartControlsTimer returns early while it is
     * set, so touches during that time do not push the hide back.
     */
    private var controlsTimerDisposable: Disposable? = null

    /**
     * Holds the last playWhenReady value from onPlayerReady. The "disconnected" branch reads it.
     */
    private var isPlayerReady: Boolean = false
    /**
     * Set by onServerStoppedStreamingError. An "error" status then closes the activity, an
     * "available" status clears it and fetches the video info again, and onPlayerReady clears it.
     */
    private var isPlayBackStoppedFromServer: Boolean = false

    private val presenter: LiveEventPlayerPresenter by lazy {
        LiveEventPlayerPresenter(this)
    }

    private val cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLiveEventPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        goFullScreen()

        // The field's initial 0 is kept when the extra is missing.
        assetId = intent?.getIntExtra(ARG_ASSET_ID, assetId) ?: assetId
        assetName = intent?.getStringExtra(ARG_ASSET_NAME) ?: ""
        castImageUrl = intent?.getStringExtra(ARG_ASSET_CAST_IMAGE_URL) ?: ""
        portraitImageUrl = intent?.getStringExtra(ARG_ASSET_PORTRAIT_IMAGE_URL) ?: ""
        landscapeImageUrl = intent?.getStringExtra(ARG_ASSET_LANDSCAPE_IMAGE_URL) ?: ""
        playlistId = intent?.getStringExtra(ARG_PLAYLIST_ID) ?: ""
        videoId = intent?.getStringExtra(ARG_VIDEO_ID) ?: ""
        val startDate = intent?.getLongExtra(ARG_ASSET_START_DATE, 0L) ?: 0L

        // First status request; the presenter's answer comes back through onStatusUpdated.
        presenter.getEventStatus(assetId.toString())
        cdrAnalyticsViewModel.setForensicWMT(presenter.getForensicWMT())

        binding.brightcoveVideoViewSnippet.playerView.createPlayerView(this, this, null)

        // A touch shows the top bar and starts the hide timer. Returning true consumes the event.
        binding.brightcoveVideoViewSnippet.playerView.setOnTouchListener { _, _ ->
            restartControlsTimer()
            return@setOnTouchListener true
        }

        binding.backArrow.setOnClickListener {
            onBackPressed()
        }

        // The tracker is given the lifecycle and the start in milliseconds (the extra holds the
        // asset's seconds). Its start date is 0 when the extra was missing.
        updateTracker = LiveEventsUpdateTracker(lifecycle, startDate * 1000, 0L)

        // A finished live event is replaced by its on-demand version, via loadVodStream.
        updateTracker.addListener(EventStatus.FINISHED) { event ->
            loadVodStream(event)
        }
        updateTracker.addListener(EventStatus.PROCESSING_VOD) {
            onBackPressed() // finish activity
        }
        updateTracker.addListener(EventStatus.ENDED) {
            onBackPressed() // finish activity
        }
        // Example: on the ninth DISCONNECTED or ERROR notification in a row with the player
        // stopped, the counter reaches 9 and onBackPressed runs. While the player is playing, the
        // counter keeps growing, but nothing happens until a notification arrives while it is
        // stopped.
        updateTracker.addListener(EventStatus.DISCONNECTED) {
            disconnectedRetries++
            if (!binding.brightcoveVideoViewSnippet.playerView.isPlaying && disconnectedRetries >= 9) {
                onBackPressed() // finish activity
            }
        }
        updateTracker.addListener(EventStatus.ERROR) {
            disconnectedRetries++
            if (!binding.brightcoveVideoViewSnippet.playerView.isPlaying && disconnectedRetries >= 9) {
                onBackPressed() // finish activity
            }
        }
        // A healthy status seen during playback ends the retry streak. Every notification then
        // asks for the status again, so the tracker's updates drive the status polling.
        updateTracker.addListener(EventStatus.ALL) { currentStatus ->
            if (currentStatus != EventStatus.ERROR && currentStatus != EventStatus.DISCONNECTED) {
                if (binding.brightcoveVideoViewSnippet.playerView?.isPlaying == true) {
                    disconnectedRetries = 0
                }
            }
            presenter.getEventStatus(assetId.toString())
        }

        // isLoadingVodStream is still false here, so the response is only stored, where the cast
        // callbacks use its image.
        presenter.getAssetDetails(assetId.toString(), EventStatus.ALL.string, playlistId)
    }

    /**
     * The flag stays set after the request, so repeated FINISHED notifications send no more
     * requests until onError clears it.
     */
    private fun loadVodStream(currentStatus: EventStatus) {
        if (!isLoadingVodStream) {
            isLoadingVodStream = true
            presenter.getAssetDetails(assetId.toString(), currentStatus.string, playlistId)
        }
    }

    override fun onResume() {
        super.onResume()
        goFullScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player view is destroyed before the presenter is detached.
        binding.brightcoveVideoViewSnippet.playerView?.destroy()
        presenter.detach()
    }

    /**
     * Shows the overlay only when it is hidden and playerHasError is set. Otherwise it hides the
     * overlay, and only while the player is playing. Example: a disconnection during playback
     * clears playerHasError first, so the else branch runs and the overlay is hidden.
     */
    private fun managePlayerErrorOverlay(@StringRes messageId: Int) {
        if (!binding.playerErrorOverlay.isVisible && playerHasError) {
            binding.playerErrorOverlay.setVisible(true)
            binding.playerErrorMessage.text = presenter.loadString(getString(messageId))
            binding.playerLoadingContainer.setVisible(false)
        } else {
            if (binding.brightcoveVideoViewSnippet.playerView.isPlaying)
                binding.playerErrorOverlay.setVisible(false)
        }
    }

    /**
     * A null or unknown string maps to AVAILABLE, but only the literal "available" runs the
     * recovery branch below. Note that "canceled" has one l while the enum constant has two.
     */
    override fun onStatusUpdated(status: String?) {
        val eventStatus = when (status) {
            "available" -> EventStatus.AVAILABLE
            "processing_vod" -> EventStatus.PROCESSING_VOD
            "disconnected" -> EventStatus.DISCONNECTED
            "finished" -> EventStatus.FINISHED
            "error" -> EventStatus.ERROR
            "canceled" -> EventStatus.CANCELLED
            "ended" -> EventStatus.ENDED
            else -> EventStatus.AVAILABLE
        }

        when (status) {
            "error" -> {
                if (isPlayBackStoppedFromServer) {
                    onBackPressed()
                } else {
                    managePlayerErrorOverlay(R.string.event_status_stream_error)
                }
            }
            "available" -> {

                // After any disconnection, the stored video info is replayed. Clearing the play
                // parameters makes onVideoInfo build them again from the stream instead of
                // replaying the old ones.
                if (disconnectedRetries > 0) {
                    videoInfo?.let {
                        binding.brightcoveVideoViewSnippet.playerView?.pause()
                        binding.brightcoveVideoViewSnippet.playerView?.setPlayVideoParams(null)
                        onVideoInfo(it)
                        displayLoading(true)
                    }
                }

                if (isPlayBackStoppedFromServer) {
                    isPlayBackStoppedFromServer = false
                    fetchVideoInfo()
                    displayLoading(true)
                }

                binding.brightcoveVideoViewSnippet.playerView?.let {
                    if (it.isPlaying) {
                        displayLoading(false)
                    }
                }
                binding.playerErrorOverlay.visibility = View.GONE
                playerHasError = false
            }
            "disconnected" -> {
                // Three cases. When the player is not yet ready or is still playing, the overlay
                // is only hidden or left as it is. When it is buffering or has already retried,
                // the error overlay is shown. When it is only paused, it is resumed.
                if (!isPlayerReady || binding.brightcoveVideoViewSnippet.playerView.isPlaying) {
                    playerHasError = false
                    managePlayerErrorOverlay(R.string.event_status_stream_disconnected)
                } else if (binding.brightcoveVideoViewSnippet.playerView.isBuffering || disconnectedRetries > 0) {
                    playerHasError = true
                    managePlayerErrorOverlay(R.string.event_status_stream_disconnected)
                } else {
                    if (binding.brightcoveVideoViewSnippet.playerView.isPaused)
                        binding.brightcoveVideoViewSnippet.playerView.resume()
                }
            }
            else -> {
                binding.playerErrorOverlay.visibility = View.GONE
            }
        }
        // Runs after every branch, so unknown strings reach the tracker as AVAILABLE.
        updateTracker.setCurrentStatus(eventStatus)
    }

    override fun onVideoInfo(videoInfo: VideoInfoResponse) {
        this.videoInfo = videoInfo

        // No parameters means this is the first load, or the parameters were cleared on reconnect,
        // so new ones are built from the stream. If the response has no stream, playVideo receives
        // null. Otherwise the player restarts with its current parameters.
        if (binding.brightcoveVideoViewSnippet.playerView.playVideoParams == null) {
            binding.brightcoveVideoViewSnippet.playerView.pause()
            binding.brightcoveVideoViewSnippet.playerView.playVideo(
                playVideoParams = videoInfo.data?.stream?.createPlayVideoParams(
                    assetName = assetName,
                    assetId = assetId.toString(),
                    playlistId = playlistId,
                    startTimeInMilli = 0,
                    castImageUrl = castImageUrl,
                    portraitImageUrl = portraitImageUrl,
                    landscapeImageUrl = landscapeImageUrl,
                    drmInfo = null
                )
            )
            binding.brightcoveVideoViewSnippet.playerView?.resume()
        } else {
            binding.brightcoveVideoViewSnippet.playerView.pause()
            binding.brightcoveVideoViewSnippet.playerView.playVideo()
            binding.brightcoveVideoViewSnippet.playerView?.resume()
        }
    }

    override fun onFetchAssetDetails(assetResponse: AssetResponse) {
        this.assetResponse = assetResponse
        // Only a FINISHED-triggered request opens the on-demand player. The initial request from
        // onCreate only stores the response.
        if (isLoadingVodStream) {
            PlayerActivity.startActivity(this, assetResponse)
            finish()
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        binding.playerLoadingContainer.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onError(error: Error?) {
        // Cleared before the lifecycle check, so a failed on-demand request can be retried even
        // while the activity is not resumed, when no toast is shown.
        isLoadingVodStream = false
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        Toast.makeText(this, error.getDescriptionOrDefault(), Toast.LENGTH_SHORT).show()

        // A failure during playback leaves the stream running. Otherwise the activity closes.
        if (!binding.brightcoveVideoViewSnippet.playerView.isPlaying) {
            onBackPressed()
        }
    }

    //PLAYER CALLBACKS:

    override fun onPlayerError(errorCode: String?) {
        // The order matters. The disconnected handling runs with the previous playerHasError
        // value, and the flag is set afterwards, so the next overlay check shows the error. The
        // call below also ends by setting the tracker to DISCONNECTED, which replaces the ERROR
        // set here.
        updateTracker.setCurrentStatus(EventStatus.ERROR)

        // Player errors are handled like a disconnection
        this.onStatusUpdated("disconnected")
        playerHasError = true
    }

    override fun onServerStoppedStreamingError(message: String?) {
        // The follow-up status decides the outcome: "error" closes the activity and "available"
        // fetches the stream again.
        isPlayBackStoppedFromServer = true
        presenter.getEventStatus(assetId.toString())
    }

    /**
     * Video info is requested only once the player exists, so onVideoInfo always has a player view
     * to start.
     */
    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel.sendAnalytics(presenter.accountToken, "com.example.app")
        cdrAnalyticsViewModel.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.LIVE_EVENT, "com.example.app"))
        fetchVideoInfo()
    }

    override fun onPlayerReady(playWhenReady: Boolean) {
        // Also lets a later "available" status skip the server-stop refetch, because the flag
        // below is cleared.
        isPlayerReady = playWhenReady
        Log.d(this::class.java.toString(), "onPlayerReady: $playWhenReady")
        isPlayBackStoppedFromServer = false
    }

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {}

    override fun onAdBreakStarted() {}

    override fun onAdBreakEnded() {}

    override fun onBuffering() {}

    /**
     * The end of the stream closes the activity.
     */
    override fun onVideoEnded() {
        onBackPressed()
    }

    override fun onCastSessionStarted() {
        // Uses the image from the stored asset response, which is null until the asset details
        // have arrived.
        binding.brightcoveVideoViewSnippet.backgroundImage.visibility = View.VISIBLE
        ImageUtils.setImage(
            binding.brightcoveVideoViewSnippet.backgroundImage,
            assetResponse?.dataAsset?.image?.imageUrl
        )
    }

    override fun onCastSessionEnded() {
        binding.brightcoveVideoViewSnippet.backgroundImage.visibility = View.GONE
    }

    override fun onCastStreamLoading() {
        displayLoading(true)
        ImageUtils.setImage(
            binding.brightcoveVideoViewSnippet.backgroundImage,
            assetResponse?.dataAsset?.image?.imageUrl
        )
    }

    /**
     * Playback continues on the cast device in the expanded controller, so this activity finishes.
     */
    override fun onCastStreamLoaded() {
        displayLoading(false)
        showExpandedController()
        finish()
    }

    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {

    }

    override fun showTapToCast() {

    }

    /**
     * Also shows the top bar, so controls are visible while the stream loads.
     */
    private fun fetchVideoInfo() {
        restartControlsTimer()
        presenter.getVideoInfo(assetId.toString(), videoId, playlistId)
    }

    /**
     * Observable.empty completes at once, and delay moves that completion 3 seconds later.
     * doOnComplete then runs on the main thread, hides the bar and clears the disposable so the
     * next touch can start a new timer.
     */
    private fun restartControlsTimer() {
        if (controlsTimerDisposable != null) return

        if (!binding.topBar.isVisible) {
            binding.topBar.visibility = View.VISIBLE
        }
        controlsTimerDisposable =
            Observable.empty<Any>()
                .delay(3L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    binding.topBar.visibility = View.INVISIBLE

                    if (controlsTimerDisposable != null && !controlsTimerDisposable!!.isDisposed) {
                        controlsTimerDisposable?.dispose()
                        controlsTimerDisposable = null
                    }
                }
                .subscribe()
    }

    /**
     * Called in both onCreate and onResume, so the immersive flags are set again each time the
     * activity comes back to the foreground.
     */
    private fun goFullScreen() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    companion object {

        @JvmStatic
        fun startActivity(context: Context?, assetResponse: AssetResponse?) {
            // Does nothing if either argument is null. A missing live stream leaves the video id
            // null, and onCreate then reads it as an empty string.
            if (context != null && assetResponse != null) {
                val intent = Intent(context, LiveEventPlayerActivity::class.java)
                intent.putExtra(ARG_ASSET_ID, assetResponse.dataAsset.id)
                intent.putExtra(ARG_ASSET_NAME, assetResponse.dataAsset.name)
                intent.putExtra(ARG_ASSET_CAST_IMAGE_URL, assetResponse.dataAsset.castImageUrl)
                intent.putExtra(ARG_ASSET_PORTRAIT_IMAGE_URL, assetResponse.dataAsset.posterImageUrl)
                intent.putExtra(ARG_ASSET_LANDSCAPE_IMAGE_URL, assetResponse.dataAsset.wideBannerImageUrl)
                intent.putExtra(ARG_PLAYLIST_ID, assetResponse.dataAsset.playlistId)
                intent.putExtra(ARG_VIDEO_ID, assetResponse.dataAsset.getStreamFromType("live")?.id)
                intent.putExtra(ARG_ASSET_START_DATE, assetResponse.dataAsset.eventStart)
                context.startActivity(intent)
            }
        }

        private const val ARG_ASSET_ID: String = "ARG_ASSET_ID"
        private const val ARG_ASSET_NAME: String = "ARG_ASSET_NAME"
        private const val ARG_ASSET_CAST_IMAGE_URL: String = "ARG_ASSET_CAST_IMAGE_URL"
        private const val ARG_ASSET_PORTRAIT_IMAGE_URL: String = "ARG_ASSET_PORTRAIT_IMAGE_URL"
        private const val ARG_ASSET_LANDSCAPE_IMAGE_URL: String = "ARG_ASSET_LANDSCAPE_IMAGE_URL"
        private const val ARG_PLAYLIST_ID: String = "ARG_PLAYLIST_ID"
        private const val ARG_VIDEO_ID: String = "ARG_VIDEO_ID"
        private const val ARG_ASSET_START_DATE: String = "ARG_ASSET_START_DATE"
    }
}
