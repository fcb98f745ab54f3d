package uk.brinerix.template.mvp.player

import android.app.ActivityManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.hilt.android.AndroidEntryPoint
import io.github.inflationx.viewpump.ViewPumpContextWrapper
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
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.PopupUtils
import kotlin.math.abs

@AndroidEntryPoint
class PlayerActivity: Hilt_PlayerActivity(), PlayerFirebaseAnalyticsDataView,
    Bookmarkable,
    SeekBar.OnSeekBarChangeListener,View.OnClickListener,
    PlayerView, PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener, VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ParentalPinPopupFromPlayerCallbacks, PopupUtils.ContinueWatchingPopupCallback,OnLoadMoreListener,
    CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {
    /**
     * player related commons  -------------------------------------------------------------------
     */
    private var isVideoEnded = false
    private var pipControlsReceiver: BroadcastReceiver? = null
    private var finishReceiver: BroadcastReceiver? = null
    private var errorToast: Toast? = null
    private var wasOnBackPressedCalled = false
    private var playerSettingsDialogFragment: PlayerSettingsDialogFragment? = null
    var viewComponents: PlayerViewComponents? = null

    private var uiJob: Job? = null

    private var isClosedCaptionEnabled : Boolean? = null

    private var shouldAutoPlayOnResume: Boolean? = null

    // Falls back to the item at positionToPlay when nothing has been set explicitly
    private var currentPlayingContent: PlayerContent? = null
        get() = field ?: if ((content?.size ?: -1) > positionToPlay) content?.get(positionToPlay) else null

    private fun observeConnectivityChange() {
        watcher.connectivityLiveData.observe(this) {
            handleConnectivityChange(it)
        }
    }

    private fun handleConnectivityChange(isConnected: Boolean) {
        // Connectivity changes are ignored once onPause or a fixed seek has set
        // shouldAutoPlayOnResume.
        if (shouldAutoPlayOnResume != null) return
        if (isConnected) {
            popupWindow?.dismiss()
            if (!isVideoEnded) videoView?.resume()
        } else {
            handlePlayerError(
                null, loadStringOrEmpty(R.string.no_internet),
                null, isAuthorized = true, reInitialize = {}
            )
        }
    }


    private var positionToPlay = 0

    /**
     * Region : Player Seek------------------------------------------------------------------------
     */

    private var content: MutableList<PlayerContent>? = null

    private var controlsTimeout: Long = PLAYER_CONTROLS_TIMEOUT
    private var popupWindow : PopupWindow? = null
    /**
     * The seek step and the delay are in milliseconds.
     */
    private val fixedSeekDuration: Long = 10000
    private var lastFixedSeekClicked: Long? = null
    private var accumulativeFixedSeekDuration: Long = 0
    private val fixedSeekDelay: Long = 600
    /**
     * Each tap moves by fixedSeekDuration. While didCalledFixedSeekQuickly is true the step is
     * added to the running total; otherwise the total restarts at one step. For example, three
     * forward taps counted as quick give 10000, 20000 and then 30000 ms.
     */
    private fun playerFixedSeek(isBackwardSeek: Boolean) {
        accumulativeFixedSeekDuration =
            if (didCalledFixedSeekQuickly) {
                if (isBackwardSeek) accumulativeFixedSeekDuration - fixedSeekDuration else accumulativeFixedSeekDuration + fixedSeekDuration
            } else {
                fixedSeekDuration
            }
        lastFixedSeekClicked = System.currentTimeMillis()
        // A backward target is clamped at 0, so 5000 ms minus 10000 gives 0. A forward target is
        // clamped at videoDuration, so 95000 plus 10000 with a duration of 100000 gives 100000.
        // With no videoView the result is 0 backward and -1 forward.
        val fixedSeekPosition: Long =
            if (isBackwardSeek) {
                (videoView?.playbackPosition?.minus(
                    abs(
                        accumulativeFixedSeekDuration
                    )
                ))?.coerceAtLeast(0) ?: 0
            } else {
                (videoView?.videoDuration?.coerceAtMost(
                    videoView?.playbackPosition?.plus(
                        abs(
                            accumulativeFixedSeekDuration
                        )
                    ) ?: -1L
                ) ?: -1L)
            }

        // The real seek waits fixedSeekDelay and runs only if didCalledFixedSeekQuickly is false
        // by then. The progress display below is updated at once either way.
        lifecycleScope.launch {

            delay(fixedSeekDelay)

            if (!didCalledFixedSeekQuickly) {
                videoView?.seekTo(fixedSeekPosition)
            }
        }
        updatePlayerProgress(fixedSeekPosition)

        // This becomes false when the target equals videoDuration and true otherwise. Once it is
        // non-null, handleConnectivityChange ignores every connectivity event.
        if (fixedSeekPosition != 1000L) shouldAutoPlayOnResume = fixedSeekPosition != videoView?.videoDuration
    }

    override fun displayLoading(isLoading: Boolean) {
        // Hiding is postponed. While isLoading() still returns true, the call is retried every 200
        // ms, and the view is hidden only when isLoading() returns false.
        if (!isLoading && isLoading()) {
            lifecycleScope.launch {
                delay(200L)
                displayLoading(isLoading)
            }
        } else {
            viewComponents?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
        setLoading(isLoading)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (wasOnBackPressedCalled) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        // Captions are hidden in picture-in-picture mode. Their state is remembered so that
        // leaving the mode shows them again only if they were enabled.
        if (isInPictureInPictureMode) {
            showHideControllers(true)
            hideClosedCaptions()

            pipControlsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Each "media_control" broadcast toggles between pause and resume and updates
                    // the action to match.
                    if ("media_control".equals(intent.action, true)) {
                        if (videoView?.isPlaying == true) {
                            videoView?.pause()
                            updatePipControlIconAndAction(false)
                        } else {
                            videoView?.resume()
                            updatePipControlIconAndAction(true)
                        }
                    }
                }
            }

            // The receiver exists only while in picture-in-picture mode. It is unregistered and
            // cleared when the mode is left.
            registerReceiver(pipControlsReceiver, IntentFilter("media_control"))
        } else {
            showClosedCaptions()
            unregisterReceiver(pipControlsReceiver)
            pipControlsReceiver = null
        }
    }

    private fun hideClosedCaptions() {
        if (playerSettingsDialogFragment != null) {
            isClosedCaptionEnabled = playerSettingsDialogFragment?.isClosedCaptioningEnabled()
            playerSettingsDialogFragment?.hideClosedCaption()
        }
    }

    private fun showClosedCaptions() {
        if (playerSettingsDialogFragment != null && isClosedCaptionEnabled == true) {
            playerSettingsDialogFragment?.showClosedCaption()
        }
    }

    private fun updatePipControlIconAndAction(isPlaying: Boolean) {
        try {
            // RemoteAction and PictureInPictureParams need API 26. Any exception leaves the
            // current parameters in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val iconResId = if (isPlaying) R.drawable.ic_media_pause_dark else R.drawable.ic_media_play_dark

                val actionIntentCode = if (videoView?.isPlaying == true) 0 else 1
                val actionTitle = getString(if (videoView?.isPlaying == true) R.string.fa_play else R.string.fa_pause)
                val actionDescription = getString(if (videoView?.isPlaying == true) R.string.play else R.string.pause)

                val pendingIntent = PendingIntent.getBroadcast(
                    this, 9102,
                    Intent("media_control").putExtra("control_type", actionIntentCode),
                    0
                )

                val remoteAction = RemoteAction((Icon.createWithResource(this, iconResId)), actionTitle, actionDescription, pendingIntent)

                val params = PictureInPictureParams.Builder().setActions(mutableListOf(remoteAction)).build()

                setPictureInPictureParams(params)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Region : Activity Lifecycle Events------------------------------------------------------------------------
     */
    override fun onBackPressed() {
        // This flag makes onUserLeaveHint return early. onResume clears it.
        wasOnBackPressedCalled = true

        videoView?.pause(updatePlaybackTime = false)
        videoView?.destroy(updatePlaybackTime = false)

        // If a popup is showing, the default back handling runs. Otherwise a result is returned
        // and the screen closes.
        if (popupWindow != null && popupWindow?.isShowing == true) {
            super.onBackPressed()
        } else {
            saveCurrentEpisodeId()

            val resultIntent = Intent()

            // A missing or non-numeric assetId is sent back as -1.
            val episodeIdToShow = try {
                currentPlayingContent?.assetId.orEmpty().toInt()
            } catch (e: NumberFormatException) {
                -1
            }
            resultIntent.putExtra("ARG_REQUEST_DATA", episodeIdToShow)
            setResult(RESULT_OK, resultIntent)

            navigateToPreviousScreen(applicationContext)
        }
    }

    /**
     * Every app task whose base intent has the launcher category is moved to the front before this
     * activity finishes.
     */
    private fun navigateToPreviousScreen(appContext: Context) {
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        manager?.appTasks?.toList()?.forEach { appTask ->
            val intent = appTask.taskInfo.baseIntent

            if (intent.categories != null && intent.categories!!.contains(Intent.CATEGORY_LAUNCHER)) {
                appTask.moveToFront()
            }
        }

        finish()
    }

    override fun onStart() {
        super.onStart()
        // This flag is true only between onStart and onStop.
        isPlayerScreenActive = true
    }

    override fun onStop() {
        super.onStop()
        isPlayerScreenActive = false
        finishReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        uiJob?.cancel()
        videoView?.destroy(updatePlaybackTime = false)
        presenter.detach()
    }

    override fun onPause() {
        super.onPause()
        errorToast?.cancel()
        showHideControllers(true)

        // In picture-in-picture mode on API 24+, playback keeps running. Otherwise the playing
        // state is saved for onResume and the player is paused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            !isInPictureInPictureMode) {
            presenter.cancelVideoRequest()
            shouldAutoPlayOnResume = videoView?.isPlaying
            videoView?.pause(updatePlaybackTime = false)
        }

        // When finishing, the player is released now rather than waiting for onDestroy.
        if (isFinishing) {
            uiJob?.cancel()
            videoView?.destroy(updatePlaybackTime = false)
        }
    }

    override fun onResume() {
        super.onResume()
        wasOnBackPressedCalled = false
        goFullScreen()
        if (shouldAutoPlayOnResume == true) videoView?.resume()
        val am = getSystemService(ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // With touch exploration on, controls stay visible for 60 seconds. Otherwise the current
        // timeout is kept.
        controlsTimeout = if (am?.isTouchExplorationEnabled == true) 60000L else controlsTimeout
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping with ViewPump lets its interceptors act on views inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    companion object{
        @JvmField
        var isPlayerScreenActive : Boolean = false

        private fun onTouchGesture(gestureDetector: GestureDetector, v: View, event: MotionEvent) : Boolean {
            return gestureDetector.onTouchEvent(event)
        }
    }
}
