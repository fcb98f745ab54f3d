package uk.brinerix.template.mvp.player

import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.PopupUtils

@AndroidEntryPoint
class PlayerActivity :
    Hilt_PlayerActivity(),
    PlayerFirebaseAnalyticsDataView,
    Bookmarkable,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    PlayerView,
    PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback,
    OnLoadMoreListener,
    CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {

    internal var viewComponents: PlayerViewComponents? = null
    private var accessibilityIDs: PlayerVodAccessibilityIDs? = null
    private var liveMode = false
    private var trailerMode = false
    private var playerType: PlayerType? = null
    private var onEntitlementCheck = false
    private var positionToPlay = -1
    private var observer: BookmarksObserver? = null

    private var bookmarkJob: Job? = null
    private var controlsJob: Job? = null

    private var isOfflineMode: Boolean = false
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null
    private var currentPlayingContent: PlayerContent? = null
    private var content: List<PlayerContent> = arrayListOf()

    private var shouldAutoPlayOnResume: Boolean? = null
    private var isVideoEnded = false

    private val updateBookmark: () -> Unit = {}

    private var adStatusChanged = false
    private var showLearnMore = false

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
        viewComponents?.streamSeekBar?.markersPositions = adMarkerPercentageList
    }

    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel?.sendAnalytics(
            presenter.accountToken,
            "com.example.player")
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(if(trailerMode) AppIdentifiers.Source.TRAILER else AppIdentifiers.Source.VOD_PLAYER, "com.example.player"))
        // Live mode loads the schedule. Offline mode requests no video here.
        if (liveMode) {
            presenter.getSchedule()
        } else if (!isOfflineMode) {
            getCurrentPlayingContent()?.apply {
                presenter.getVideo(this, if (trailerMode) PlayerPresenter.VideoType.TRAILER else PlayerPresenter.VideoType.FULL)
            }
        }
        // -1 means there is no target item to scroll to.
        if (positionToPlay >= 0) {
            val context = App.instance.applicationContext
            // Scrolls the related videos list to the item that is about to play
            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
            }
            smoothScroller.targetPosition = positionToPlay
            // Deferred 200 ms. Nothing happens if the list or its layout manager is null by then.
            viewComponents?.relatedVideos?.postDelayed({
                viewComponents?.relatedVideos?.layoutManager?.startSmoothScroll(smoothScroller)
            }, 200)
        }
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        if (playOnReady) {
            displayLoading(false)
            getVideoView()?.findClosedCaptionMargin()

            // One-shot: the flag is cleared so later ready events do not launch the bookmark job
            // again.
            if (onEntitlementCheck) {
                bookmarkJob = lifecycleScope.launch {
                    updateBookmark.invoke()
                }

                onEntitlementCheck = false
            }
            if (isOfflineMode) {
                // Offline playback starts here only when the view is paused, not buffering and has
                // no play parameters yet.
                if (getVideoView()?.isPaused == true && getVideoView()?.isBuffering == false && getVideoView()?.getPlayVideoParams() == null) {
                    // A missing asset id becomes -1, and the bookmark is looked up with that
                    // value.
                    val id = getCurrentPlayingContent()?.assetId?.toInt() ?: -1
                    restartControlsTimer()
                    getObserver()?.changeAssetId(id, getVideoView())
                    // The bookmark is scaled by 1000 before being passed, e.g. 90 becomes 90000.
                    getVideoView()?.playVideo(getCurrentPlayingContent()?.content?.createPlayVideoParamsFromVideoData(presenter.getBookmarkByAssetId(id, isOfflineMode) * 1000))
                }
            }
        }

        // Leaves the button alone while it shows the undo glyph, so a ready event cannot replace
        // it.
        if (viewComponents?.playPauseButton?.text != getString(R.string.fa_undo)) {
            // Since && binds tighter than ||, this reads (no override and playOnReady) or override
            // is true. A null shouldAutoPlayOnResume defers to playOnReady, and false always shows
            // the play glyph.
            if (shouldAutoPlayOnResume == null && playOnReady || shouldAutoPlayOnResume == true) {
                updatePlayPauseButtonState(true)
            } else {
                updatePlayPauseButtonState(false)
            }
        }
    }

    /**
     * JvmOverloads lets Java callers omit the argument. The default takes the video view's current
     * playing state.
     */
    @JvmOverloads
    fun updatePlayPauseButtonState(showPauseButton: Boolean = getVideoView()?.isPlaying == true) {
        // The play glyph appears only when the video has not ended and the pause glyph is not
        // requested; otherwise the pause glyph is shown.
        viewComponents?.playPauseButton?.text = getString(if (!isVideoEnded && !showPauseButton) R.string.fa_play else R.string.fa_pause)
        if (accessibilityIDs != null) {
            viewComponents?.playPauseButton?.contentDescription = if (showPauseButton) accessibilityIDs?.pauseIcon else accessibilityIDs?.playIcon
        }
    }

    override fun onAdBreakStarted() {
        updatePlayPauseButtonState()
        lifecycleScope.launch {
            // The ad state is read one second after the callback. The coroutine is tied to the
            // activity lifecycle.
            delay(1000)
            adStatusChanged = true
            if (getVideoView()?.isAdRunning == true && getVideoView()?.isBuffering == false) {
                viewComponents?.adLayoutComponents?.adPlayerLayout?.visibility = View.VISIBLE
                viewComponents?.streamPlayerLayout?.visibility = View.GONE

                // Once per ad break, sets up the learn-more button and the PLAYER_E controls job.
                // onAdBreakEnded clears the flag.
                if (!showLearnMore) {
                    showLearnMore = true

                    if (playerType == PlayerType.PLAYER_E) {
                        controlsJob = lifecycleScope.launch {
                            adBreakControls()
                        }
                    }

                    viewComponents?.adLayoutComponents?.learnMoreButton?.text =
                        presenter.loadString(getString(R.string.trial_landing_screen_learn_more))
                    viewComponents?.adLayoutComponents?.learnMoreButton?.visibility =
                        if (getVideoView()?.adExternalUrl == null)
                            View.GONE
                        else
                            View.VISIBLE
                }

                // The guideline sits further left when the ad has an external URL, leaving room
                // for learn-more: 0.75 on phone or 0.8 on tablet, else 0.9 or 0.95.
                viewComponents?.adLayoutComponents?.verticalGuideline2?.setGuidelinePercent(
                    if (
                        getVideoView()?.adExternalUrl != null) {
                        if (App.isTablet)
                            0.8f
                        else
                            0.75f
                    }
                    else if (App.isTablet)
                        0.95f
                    else
                        0.9f
                )
            }
            updatePlayerProgress()
        }
    }

    override fun onAdBreakEnded() {
        lifecycleScope.launch {
            delay(1000)
            adStatusChanged = true
            showLearnMore = false
            viewComponents?.adLayoutComponents?.adPlayerLayout?.visibility = View.GONE
            viewComponents?.streamPlayerLayout?.visibility = View.VISIBLE
            updatePlayPauseButtonState()
        }
        // Runs at once, before the delayed layout swap above. In onAdBreakStarted it runs after
        // the delay.
        updatePlayerProgress()
    }
}
