package uk.brinerix.template.mvp.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils

@AndroidEntryPoint
class PlayerActivity : Hilt_PlayerActivity(), PlayerFirebaseAnalyticsDataView, Bookmarkable,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener, PlayerView, PlayerAAdapter.PlayerItemsClickListener, View.OnTouchListener, VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ParentalPinPopupFromPlayerCallbacks, PopupUtils.ContinueWatchingPopupCallback, OnLoadMoreListener, CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {

    companion object {
        const val ARG_POSITION_TO_PLAY = "ARG_POSITION_TO_PLAY"
    }

    internal var viewComponents: PlayerViewComponents? = null

    private var wasPlayingBeforeShowingLastNoneErrorPopup: Boolean = false

    private var controlsJob: Job? = null
    internal val onPlayControlsTimeout: Long = 5000
    /**
     * At 0 the default timer hides the controls as soon as its coroutine runs.
     */
    private var controlsTimeout: Long = 0

    internal var relatedAssetPosition: Int = 0

    private var content: MutableList<PlayerContent>? = null
    internal var popupWindow: PopupWindow? = null

    private var currentPlayingContent: PlayerContent? = null

    private var isVideoEnded: Boolean = false

    private var accessibilityIDs: PlayerVodAccessibilityIDs? = null

    private var playerLayout: Layout? = null
    private var playerType: PlayerType? = null

    private var positionToPlay: Int = 0
    private var shouldAutoPlayOnResume: Boolean? = null
    private var currentEpisodeId: Int = 0

    private var uiJob: Job? = null

    // Keeps the seek bar in sync with the playback position until the job is cancelled
    private val updateUILoop: suspend () -> Unit = {
        while (true) {
            val duration = getVideoView()?.videoDuration ?: 0L
            // Skips updates while the duration is unknown, avoiding a division by zero. E.g. 30000
            // ms of 120000 ms gives 25.0.
            if (duration > 0) {
                viewComponents?.seekBar?.setProgress(
                    (getVideoView()?.playbackPosition?.toDouble() ?: 0.0)
                        .div(duration.toDouble())
                        .times(100.0)
                        .toFloat()
                )
            }
            // Refreshes the bar twice a second.
            delay(500)
        }
    }

    override fun onStopTrackingTouch(seekBar: CircularSeekBar) {
        stopTrackingTouchCallback(seekBar.progress.toFloat())
    }

    override fun onStartTrackingTouch(seekBar: CircularSeekBar) {
        startTrackingTouch()
    }

    private fun startTrackingTouch() {
        //Stop the current updateUILoop coroutine to avoid glitch with progressBAR
        uiJob?.cancel()
        // Keeps the controls on screen for the whole drag.
        cancelControlsTimer()
    }

    /**
     * Converts the 0–100 drag position to milliseconds, e.g. 25 on a 200000 ms video seeks to
     * 50000 ms.
     */
    private fun stopTrackingTouchCallback(progress: Float) { //Seek player to desired player during user drag
        getVideoView()?.seekTo(
            progress.times(0.01)
                .times((getVideoView()?.videoDuration ?: -1))
                .roundToLong()
        ) //If player is paused and isn't at the end, resume
        // Resumes only when paused strictly between the start and the end, so a finished or
        // unstarted video stays paused.
        if (getVideoView()?.isPlaying == false && (getVideoView()?.playbackPosition
                ?: 0) > 0 && (getVideoView()?.playbackPosition
                ?: 0) < (getVideoView()?.videoDuration ?: 0)
        ) getVideoView()?.resume() //And run update UI loop again
        // Restarts the loop cancelled when the drag began, so the bar follows playback again.
        uiJob = lifecycleScope.launch { updateUILoop() }

        //Start timer to hide controls after time of existence
        restartControlsTimer()
    }

    override fun onClick(view: View) { //Restart the controls display timer
        restartControlsTimer()
        if (view == viewComponents?.streamPlayPauseButton || view == viewComponents?.adLayoutComponents?.playPauseButton) { //Cancel controls timeout & removal
            shouldAutoPlayOnResume = null
            // Replaces the timer just started with the longer playback timeout after a play/pause
            // tap.
            restartControlsTimer(onPlayControlsTimeout) //Pause or play media depends on state
            if (getVideoView()?.isPlaying == true) getVideoView()?.pause()
            else { //Set videoEnded to false
                isVideoEnded = false
                getVideoView()?.resume()
            }
        } else if (view == viewComponents?.previousVideo) previousVideo()
        else if (view == viewComponents?.nextVideo) nextVideo()
        else if (view == viewComponents?.forwardVideo) {
            // Fixed seeks need a player; the tap does nothing without one.
            if (getVideoView() == null) return
            playerFixedSeek(false)
        } else if (view == viewComponents?.backwardVideo) {
            if (getVideoView() == null) return
            playerFixedSeek(true)
        } else if (view == viewComponents?.backButton || view == viewComponents?.adLayoutComponents?.backButton) {
            // Saved before the result is set so the previous screen can read it.
            saveCurrentEpisodeId()
            val returnIntent = Intent()
            returnIntent.putExtra(ARG_POSITION_TO_PLAY, positionToPlay)
            setResult(Activity.RESULT_OK, returnIntent)
            navigateToPreviousScreen(applicationContext)
        } else if (view == viewComponents?.adLayoutComponents?.learnMoreButton) {
            if (getVideoView()?.adExternalUrl != null) {
                // Opening the ad link fails when no app can handle it; the exception is caught so
                // the tap does not crash.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, getVideoView()?.adExternalUrl
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else if (view == viewComponents?.settingsButton) toggleSettings()
        else if (view == viewComponents?.relatedVideosButton) { //First check that there isn't already a popup displaying
            // Prevents stacking popups and pausing twice.
            popupWindow?.let {
                if (it.isShowing) return
            }

            // Captured before pausing so the dismiss callback only resumes if playback was
            // running.
            val wasPlaying = getVideoView()?.isPlaying ?: false

            // Saved so the related position is restored when the popup closes.
            val relatedVideos = relatedAssetPosition

            //Pause player while the popup is showing
            if (wasPlaying) {
                wasPlayingBeforeShowingLastNoneErrorPopup = true
                getVideoView()?.pause()
            }
            popupWindow = PopupUtils.displayPlayerERelatedVideosPopup(
                this,
                accessibilityIDs,
                playerLayout,
                content,
                when (val contentData = getCurrentPlayingContent()?.content) {
                    null -> loadStringOrEmpty(R.string.related_key)
                    else -> {
                        if (contentData.isEpisode) contentData.seasonOriginalName
                        else loadStringOrEmpty(R.string.related_key)
                    }
                },
                this,
                this,
                {
                    //Resume playback if it was playing before the popup was shown
                    if (wasPlaying) {
                        wasPlayingBeforeShowingLastNoneErrorPopup = false
                        getVideoView()?.resume()
                    }
                    relatedAssetPosition = relatedVideos
                }
            )

        }
    }

    private fun saveCurrentEpisodeId() {
        SharedPreferencesUtils.setPlayerEpisodeSelectedId(
            if (TimeUnit.MILLISECONDS.toSeconds(
                    getVideoView()?.playbackPosition ?: -1
                ) > 0
            ) currentEpisodeId else -1
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // During a PLAYER_E ad a tap only toggles the ad controls, hiding them when the main
            // back button is visible.
            if (playerType == PlayerType.PLAYER_E) if (getVideoView()?.isAdRunning == true) {
                val hideAddControllers = viewComponents?.backButton?.visibility == View.VISIBLE
                showAdHideControllersPlayerE(hideAddControllers)
                return super.onTouchEvent(event)
            }
            viewComponents?.playerLayoutComponents?.playerView?.performClick()
            restartControlsTimer()
            // Passing true hides the controls, so a tap toggles them based on the top bar.
            showHideControllers(viewComponents?.topBar?.isVisible == true)
        }
        return super.onTouchEvent(event)
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            // Stops the controls hiding while a finger is down.
            MotionEvent.ACTION_DOWN -> cancelControlsTimer()
            MotionEvent.ACTION_UP -> {
                if (playerType == PlayerType.PLAYER_E) if (getVideoView()?.isAdRunning == true) {
                    val hideAddControllers = viewComponents?.backButton?.visibility == View.VISIBLE
                    showAdHideControllersPlayerE(hideAddControllers)
                    return true
                }
                view.findViewById<View>(R.id.player_view).performClick()
                restartControlsTimer()
                showHideControllers(viewComponents?.topBar?.isVisible == true)
            }
        }
        // Consuming every event, including ACTION_DOWN, is needed for ACTION_UP to reach this
        // listener.
        return true
    }

    internal fun showAdHideControllersPlayerE(hideAddControllers: Boolean) {
        viewComponents?.adLayoutComponents?.backButton?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.learnMoreButton?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.seekBar?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.playPauseButton?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.durationLabel?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.progressLabel?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
    }

    /**
     * The default is read at call time, so it always uses the current field value.
     */
    private fun restartControlsTimer(controlsTimeout: Long = this.controlsTimeout) {
        // Only one hide job is pending at a time; a new touch pushes the hide back.
        cancelControlsTimer()
        controlsJob = lifecycleScope.launch {
            delay(controlsTimeout)
            //Hide the controls once the timeout has passed
            showHideControllers(true)
        }
    }

    private fun cancelControlsTimer() {
        controlsJob?.cancel()
    }
}
