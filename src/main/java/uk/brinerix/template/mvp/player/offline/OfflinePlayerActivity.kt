/*
 * Plays a locally stored video full screen under a custom overlay of title bar, seek bar, time
 * labels and a play/pause button. onCreate looks up the playlist item by the task id in the
 * intent, closes if there is none, and otherwise starts a once-a-second progress refresh, picks
 * the controls timeout and creates the player view with this activity as its callbacks. Touches
 * and clicks toggle the overlay and rearm a timer that toggles it again after the timeout.
 * Dragging the seek bar pauses the refresh loop, previews the time and seeks on release. Pausing
 * remembers whether video was playing so resuming can restart it, and destroying stops the loop
 * and releases the player.
 */
package uk.brinerix.template.mvp.player.offline

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.SeekBar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.template.BuildConfig
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityOfflinePlayerBinding
import uk.brinerix.template.extensions.isVisible
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.TimeUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesActivity

/**
 * Implements the player, seek bar, click and touch listeners itself, so every control in the
 * layout reports to this one instance and shares its handlers and timers.
 */
abstract class OfflinePlayerActivity: AppVideoFeaturesActivity(), PlayerCallbacks, SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, View.OnTouchListener {

    companion object{
        private const val ONE_SECOND: Long = 1000L
        val TAG: Any = OfflinePlayerActivity::class.java.simpleName
        /**
         * Intent extra holding a Long task id; onCreate reads it with 0 as the default when the
         * extra is missing.
         */
        const val ARG_TASK_ID = "ARG_TASK_ID"

        fun createIntent(context: Context) =
                Intent(context, OfflinePlayerActivity::class.java)
    }

    private var binding: ActivityOfflinePlayerBinding? = null
    private var uiHandler: Handler? = null
    /**
     * Position in milliseconds passed to playVideo as seekTo; at 0 playback starts from the
     * beginning.
     */
    private var bookmark: Long = 0

    private var videoUrl: String? = null
    private var videoLicense: ByteArray? = null
    private var playlistItemData: PlaylistItemData? = null

    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    protected var playerView: MultiPlayerView? = null

    /**
     * Starts true and is rewritten in every onPause with whether the player was playing, so
     * onResume only restarts playback the user had not paused.
     */
    private var shouldResumePlayOnActivityResume: Boolean = true

    /**
     * Holds only hideControlsRunnable, which restartControlsTimer posts and cancelControlsTimer
     * removes.
     */
    private val controlsHandler = Handler()
    /**
     * Passes the top bar's current visibility as hide, so a visible overlay is hidden and a hidden
     * one is shown; both bars always switch together.
     */
    private val hideControlsRunnable = Runnable {
        showHideControllers(binding?.topBar?.isVisible == true)
    }

    /**
     * Delay in milliseconds before hideControlsRunnable fires: 3000 by default, 60000 while touch
     * exploration is on.
     */
    private var controlsTimeout: Long = 3000

    // Refreshes the progress views and reschedules itself every second
    private val updateUI = object : Runnable {
        override fun run() {
            // The seek bar holds the played percentage of the video. With no player or no known
            // duration it shows 0.
            binding?.seekBar?.progress = playerView?.let {
                // E.g. position 30000 ms of a 120000 ms video gives 30000 * 100 / 120000 = 25.
                if (it.videoDuration > 0) (it.playbackPosition * 100 / it.videoDuration).toInt() else 0
            } ?: 0
            // Buffered share straight from the player, or -1 when there is no player.
            binding?.seekBar?.secondaryProgress = playerView?.bufferedPercentage ?: -1

            binding?.currentTimeTv?.text = TimeUtils.convertMillisecondsToProgressFormatWith3(
                    playerView?.playbackPosition, playerView?.isAdRunning == false)
            binding?.totalTimeTv?.text = TimeUtils.convertMillisecondsToProgressFormatWith3(
                    playerView?.videoDuration, playerView?.isAdRunning == false)

            // The loop only continues while uiHandler is set; onDestroy removes the pending post
            // and nulls the handler, which ends the cycle.
            if (uiHandler != null) {
                uiHandler?.postDelayed(this, ONE_SECOND)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        cdrAnalyticsViewModel = ViewModelProvider(this).get(
                CrossDeviceResumeAnalyticsViewModel::class.java)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_offline_player)

        binding?.back = BasePresenter.getInstance().loadString(getString(R.string.back))
        binding?.playPause = BasePresenter.getInstance().loadString(getString(R.string.play))

        binding?.seekBar?.setOnSeekBarChangeListener(this)

        binding?.playPauseBt?.setOnClickListener(this)

        binding?.offlinePlayerView?.setOnTouchListener(this)
        binding?.bottomContainer?.setOnTouchListener(this)
        binding?.topBar?.setOnTouchListener(this)

        binding?.backBt?.setOnClickListener {
            onBackPressed()
        }

        // The callback gets the stored item or null; with null the activity closes before any
        // handler or player is set up.
        fetchPlaylistItemDataFromLocalStorage(intent.getLongExtra(ARG_TASK_ID, 0L)) {
            playlistItemData = it

            if (playlistItemData == null) {
                finish()
                return@fetchPlaylistItemDataFromLocalStorage
            }

            // Posting at once draws the first progress values, and run then reschedules itself
            // every second.
            uiHandler = Handler()
            uiHandler?.post(updateUI)

            // Keep the controls visible longer while touch exploration is on
            val am = getSystemService(Context.ACCESSIBILITY_SERVICE)
            val accessibilityManager = if (am is AccessibilityManager) am else null
            controlsTimeout = if (accessibilityManager?.isTouchExplorationEnabled == true) 60 * 1000L
                else 3 * 1000L

            binding?.title?.text = playlistItemData?.name

            // Hands the forensic watermark value to the resume analytics model before the player
            // view is created.
            cdrAnalyticsViewModel?.setForensicWMT(BasePresenter.getInstance().getForensicWMT())

            binding?.offlinePlayerView?.createPlayerView(this@OfflinePlayerActivity,
                    this@OfflinePlayerActivity, null)

                val url = videoUrl
                val license = videoLicense
                if (url != null && license != null) {
                    binding?.offlinePlayerView?.playVideo(videoUrl = url, videoExtension = null, seekTo = bookmark, offlineKey = license)
            }
        }
    }

    fun goFullScreen() {
        this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }

    override fun onPause() {
        super.onPause()

        // Read before pause() is called, so the pause made here is not taken for a pause by the
        // user.
        shouldResumePlayOnActivityResume = (playerView?.isPlaying == true)

        playerView?.pause()
    }

    override fun onResume() {
        super.onResume()

        // Reapplied on every resume so the screen returns to immersive full screen whenever the
        // activity comes back.
        goFullScreen()

        if (shouldResumePlayOnActivityResume) {
            playerView?.resume()
        }

        val am = getSystemService(Context.ACCESSIBILITY_SERVICE)
        val accessibilityManager = if (am is AccessibilityManager) am else null
        // Only ever raises the timeout to 60 seconds; with touch exploration off the current value
        // is kept, so a timeout raised earlier stays at 60 seconds.
        controlsTimeout = if (accessibilityManager?.isTouchExplorationEnabled == true) 60 * 1000L
        else controlsTimeout
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending post and clearing the handler together stop updateUI from touching
        // views after destruction.
        uiHandler?.removeCallbacks(updateUI)
        uiHandler = null
        playerView?.destroy()
    }

    // ViewPump
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onPlayerInitialized() {
        // Reports a resume analytics event tagged as coming from the VOD player with this app's
        // id.
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.VOD_PLAYER,
            BuildConfig.APPLICATION_ID))
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        // The button shows the pause icon when playback starts on ready and the play icon
        // otherwise; the bound label below follows the same choice.
        binding?.playPauseBt?.text = getString(if (playOnReady) R.string.fa_pause else R.string.fa_play)

        // Controls are shown only when playback starts on ready; otherwise their state is left as
        // it is.
        if (playOnReady) {
            showHideControllers(true)
        }

        binding?.setPlayPause(BasePresenter.getInstance().loadString(getString(if (playOnReady) R.string.pause else R.string.play)))
    }

    override fun onVideoEnded() {
        onBackPressed()
    }

    override fun onPlayerError(errorCode: String?) {
        // Only a missing connection closes the player; with internet present other errors leave it
        // open.
        if (!AppUtils.hasInternet()) {
            onBackPressed()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Runs only for user drags, so progress set by the refresh loop is ignored. E.g.
            // progress 25 on a 120000 ms video gives 0.25 * 120000 = 30000 ms. Only the time label
            // moves here; the seek happens when the drag ends.
            val percentageFloat = seekBar.progress / 100.toFloat()
            val newPositionMilli: Long = (percentageFloat *
                    (playerView?.videoDuration ?: -1)).toLong()
            binding?.currentTimeTv?.text = TimeUtils.convertMillisecondsToProgressFormatWith3(newPositionMilli,
                    playerView?.isAdRunning == false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Stops the refresh loop so it cannot overwrite the thumb and time label while the user
        // drags.
        uiHandler?.removeCallbacks(updateUI)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        playerView?.let {
            // Same percentage as the preview: progress 25 on 120000 ms seeks to 30000 ms, rounded
            // to the nearest millisecond.
            val percent = seekBar.progress * 0.01
            it.seekTo((percent * it.videoDuration).roundToLong())
        }
        // Restarts the refresh loop after seeking; it draws at once and then every second.
        uiHandler?.post(updateUI)
    }

    override fun onClick(view: View) {
        // Any click rearms the hide timer, so the controls stay up for a full timeout after
        // interaction.
        restartControlsTimer()
        when (view.id) {
            R.id.play_pause_bt -> {
                // Resumes only when the player reports paused; in any other state pause is called.
                if (playerView?.isPaused == true) playerView?.resume()
                else playerView?.pause()
            }
            else -> {
            }
        }
    }

    override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
        // A finger going down cancels the hide timer so the controls do not toggle mid-touch.
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            cancelControlsTimer()
        }
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            // Calls performClick so the touch still counts as a click for accessibility, then
            // rearms the timer and toggles the overlay.
            binding?.offlinePlayerView?.performClick()
            restartControlsTimer()
            showHideControllers(binding?.topBar?.isVisible == true)
        }

        // Returning true consumes every event, moves included, on the three views that use this
        // listener.
        return true
    }

    private fun restartControlsTimer() {
        cancelControlsTimer()
        // Cancelling first keeps at most one hide pending.
        controlsHandler.postDelayed(hideControlsRunnable, controlsTimeout)
    }

    private fun cancelControlsTimer() {
        controlsHandler.removeCallbacks(hideControlsRunnable)
    }

    private fun showHideControllers(hide: Boolean) {
        // hide = true hides both bars, false shows both.
        binding?.topBar?.setVisible(!hide)
        binding?.bottomContainer?.setVisible(!hide)
    }

    // Unused
    override fun onBuffering() {}

    override fun onAdBreakStarted() {}

    override fun onAdBreakEnded() {}

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>,
                                      adMarkerPercentageList: List<Int>) {}

    override fun onServerStoppedStreamingError(message: String?) {}

    /**
     * Track options reported by the player are ignored, so no subtitle, audio or video choice is
     * offered here.
     */
    override fun updateOptions(
            subtitlesOptions: ArrayList<VideoSettings>?,
            audioOptions: ArrayList<VideoSettings>?,
            videoOptions: ArrayList<VideoSettings>?
    ) {}
}
