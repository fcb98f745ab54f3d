/*
 * Provides the shared base for player fragments: it fans player, analytics and fragment events out
 * to lists of observers, and it reaches cast state through the enclosing feature view. It drives
 * its own LifecycleRegistry from the fragment callbacks so that visibility observers and one-shot
 * ready observers react to lifecycle events. Player errors and play-on-ready calls also go to an
 * AssetChangeController along with the current video name. Seek tracking uses a wall-clock
 * timestamp, and delayed work runs on a handler that is cleared on destroy. Subclasses supply the
 * actual player through the PlayerHandler members.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import uk.brinerix.multiplayerview.analytics.AnalyticsPlayerEvents
import uk.brinerix.multiplayerview.data.models.BasePlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.SettingsObserver
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.utils.extensions.currentMediaInfo
import uk.brinerix.multiplayerview.utils.extensions.remoteMediaClient
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.CastHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerFragmentCallbacks
import uk.brinerix.multiplayerview.videoFeaturesViews.CastView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesActivity
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesFragment
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView

/**
 * @property playerSettings The settings for the player.
 * @property onTouchListener OnTouchListener to attach to the player view
 * @property isFragmentVisible: false by default, set to true when the view is created and then updated on visibility changes
 *
 * All the class that contains the player must extend this class.
 * Call the method [onPlayerReady] when the player is ready, and [resumePlayerWhenFragmentVisible] to resume the playback or [pausePlayer].
 */

abstract class BasePlayerFragment(var playerSettings: PlayerSettings = MultiPlayerViewSettings.playerSettings, protected var isFragmentVisible: Boolean = false) : Fragment(), PlayerCallbacks, PlayerHandler, AnalyticsPlayerEvents, SettingsObserver, LifecycleOwner {

    /**
     * A parent VideoFeaturesFragment is checked before the activity, so it wins when both match;
     * null when neither matches, which makes every cast helper below fall back.
     */
    protected val videoFeaturesView
        get() = when {
            parentFragment is VideoFeaturesFragment -> (parentFragment as VideoFeaturesView)
            activity is VideoFeaturesActivity -> (activity as VideoFeaturesView)
            else -> null
        }

    /**
     * A null feature view stays null through this nullable cast.
     */
    protected val castView
        get() = videoFeaturesView as CastView?

    abstract val currentVideoName: String?

    private val lifecycleRegistry by lazy { lifecycle as LifecycleRegistry }

    /**
     * Created on first access and then kept for the fragment's lifetime.
     */
    override val playerGroupCollectionSettings: PlayerGroupCollectionSettings by lazy {
        BasePlayerGroupCollectionSettings()
    }

    /**
     * Each dispatch below walks these lists in insertion order; they are public and replaceable,
     * so callers may swap the whole list.
     */
    var playerFragmentObservers = mutableListOf<PlayerFragmentCallbacks>()
    var playerCallbacksObservers = mutableListOf<PlayerCallbacks>()
    var analyticsPlayerEventsObservers = mutableListOf<AnalyticsPlayerEvents>()
    var rootView: View? = null
    var onTouchListener: View.OnTouchListener? = null

    protected var buffering: Boolean = false

    /**
     * Receives the current video name together with each observer when playback starts on ready or
     * when a stream fails.
     */
    private val assetChangeController = AssetChangeController()

    /**
     * Time of the last seek request; a negative value means that no seek is pending.
     * It is set by [updateLastSeekToTime] and cleared by [resetLastSeekTime].
     */
    private var lastSeekToTime: Long = -1

    /**
     * Keeps isFragmentVisible in step with visibility changes once it is registered in
     * onCreateView.
     */
    private val visibilityObserver = object : PlayerFragmentVisibilityObserver() {
        override fun onVisibilityChange(isVisible: Boolean) {
            isFragmentVisible = isVisible
        }
    }

    /** Runs this fragment's delayed callbacks; they are removed when it is destroyed. */
    protected val delayedCallbacksHandler by lazy { Handler() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Marked visible before any observer is added, so code running during creation sees true.
        isFragmentVisible = true
        lifecycleRegistry.addObserver(visibilityObserver)

        // One-shot observer: it removes itself on its first ON_START, so onFragmentReady reaches
        // each fragment observer once per view creation.
        lifecycleRegistry.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            private fun onReady() {
                lifecycleRegistry.removeObserver(this)
                playerFragmentObservers.forEach { it.onFragmentReady() }
            }
        })

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Null when speed settings are disabled, so callers can tell "no speed control" apart from
     * normal speed.
     */
    protected fun getDefaultSelectedPlaybackSpeed(): Float? = if (playerSettings.usePlaybackSpeedSettings) 1.0f else null
    /**
     * Seven speeds from 0.5 to 2.0 in steps of 0.25, holding the 1.0 default; null under the same
     * rule as the default speed.
     */
    protected fun getDefaultPlaybackSpeedList(): List<Float>? = if (playerSettings.usePlaybackSpeedSettings) listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f) else null

    protected fun endCastSession() {
        castView?.castHandler?.endCastSession()
    }

    /**
     * Waits for the first visible change, then resumes and, 1000 ms later, reports ready with
     * playOnReady true; the observer removes itself so this happens once per call.
     */
    fun resumePlayerWhenFragmentVisible(applyOnCastSession: Boolean) {
        lifecycleRegistry.addObserver(object : PlayerFragmentVisibilityObserver() {
            override fun onVisibilityChange(isVisible: Boolean) {
                if (isVisible) {
                    resumePlayer(applyOnCastSession)
                    // Posted on delayedCallbacksHandler, so onDestroy drops it if the fragment
                    // goes away within the second.
                    delayedCallbacksHandler.postDelayed({ onPlayerReady(playOnReady = true) }, 1000)
                    lifecycleRegistry.removeObserver(this)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Re-applied on every resume, so a listener set before the view existed still reaches the
        // player view.
        onTouchListener?.let { setPlayerViewTouchListener(it) }
    }

    override fun onPause() {
        // ON_PAUSE is dispatched before super, so observers see it while the fragment is still
        // resumed.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroy() {
        // Pending delayed callbacks, such as the ready call from resumePlayerWhenFragmentVisible,
        // are dropped before teardown so they cannot run on a destroyed fragment.
        delayedCallbacksHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    /**
     * Does nothing while rootView is null.
     */
    fun resizeFragment(width: Int, height: Int) {
        rootView?.let { view ->
            view.layoutParams.height = height
            view.layoutParams.width = width
            view.requestLayout()
            // Observers are told from a posted runnable rather than inline, so they hear of the
            // resize after the layout request is queued.
            view.post {
                playerFragmentObservers.forEach { it.onFragmentResize(width, height) }
            }
        }
    }


    /**
     * These cast queries all answer false when there is no cast view.
     */
    protected fun isPlayingAnyStreamOnReceiverApp() = castView?.isPlayingAnyStream() ?: false

    protected fun isCurrentStreamLoadedOnReceiverCastApp(): Boolean = castView?.isCurrentStreamLoaded() ?: false

    protected fun isCurrentStreamPlayingOnReceiverCastApp() = castView?.isCurrentStreamPlaying() ?: false

    override fun isCastSessionAvailable(): Boolean = castView?.isCastSessionAvailable() ?: false

    protected fun getRemoteClient(): RemoteMediaClient? = castView?.remoteMediaClient

    protected val castHandler: CastHandler? get() = castView?.castHandler

    /**
     * With no cast view, reads give null and writes are dropped, because the safe-call assignment
     * is skipped.
     */
    protected var currentMediaInfo: MediaInfo?
        get() {
            return castView?.currentMediaInfo
        }
        set(value) {
            castView?.currentMediaInfo = value
        }

    protected fun updateLastSeekToTime() {
        lastSeekToTime = System.currentTimeMillis()
    }

    protected fun resetLastSeekTime() {
        lastSeekToTime = -1
    }

    /**
     * Example: seek recorded at time T; a call at T+300 returns true, and a call at T+600 clears
     * the timestamp and returns false, as does every later call.
     */
    override fun isSeekingTo(): Boolean {
        // if [timeOutReached] is true, more than 500 ms have passed since the last seek, so the seek is considered finished
        val timeOutReached = lastSeekToTime > 0 && System.currentTimeMillis() - lastSeekToTime > 500
        if (timeOutReached) {
            resetLastSeekTime()
        }

        // Also false when nothing was recorded, because the cleared value -1 fails the > 0 test.
        return lastSeekToTime > 0 && !timeOutReached
    }


    // Player callbacks

    override fun onPlayerInitialized() {
        playerCallbacksObservers.forEach { it.onPlayerInitialized() }
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        // Each observer hears onPlayerReady before the controller is invoked for it, and the
        // controller is called once per observer.
        playerCallbacksObservers.forEach { callbacks ->
            callbacks.onPlayerReady(playOnReady)
            if(playOnReady) {
                assetChangeController.play(currentVideoName, callbacks)
            }
        }
    }

    override fun onBuffering() {
        playerCallbacksObservers.forEach { it.onBuffering() }
    }

    override fun onVideoEnded() {
        playerCallbacksObservers.forEach { it.onVideoEnded() }
    }

    override fun onPlayerError(errorCode: String?) {
        // Each observer is notified of the error, then the stream session is released for that
        // observer under the current video name.
        playerCallbacksObservers.forEach { callbacks ->
            callbacks.onPlayerError(errorCode)
            assetChangeController.releaseStreamSession(currentVideoName, callbacks)
        }
    }

    override fun onServerStoppedStreamingError(message: String?) {
        // Handled the same way as onPlayerError: notify the observer, then release its stream
        // session.
        playerCallbacksObservers.forEach { callbacks ->
            callbacks.onServerStoppedStreamingError(message)
            assetChangeController.releaseStreamSession(currentVideoName, callbacks)
        }
    }

    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {
        playerCallbacksObservers.forEach { it.updateOptions(subtitlesOptions, audioOptions, videoOptions) }
    }

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
        playerCallbacksObservers.forEach { it.onAdMarkerListLoaded(adMarkerTimeList, adMarkerPercentageList) }
    }

    override fun onAdBreakStarted() {
        playerCallbacksObservers.forEach { it.onAdBreakStarted() }
    }

    override fun onAdBreakEnded() {
        playerCallbacksObservers.forEach { it.onAdBreakEnded() }
    }

    // AnalyticsPlayerEvents

    override fun onPlayVideo() {
        analyticsPlayerEventsObservers.forEach { it.onPlayVideo() }
    }

    override fun onResumeVideo() {
        analyticsPlayerEventsObservers.forEach { it.onResumeVideo() }
    }

    override fun onPauseVideo() {
        analyticsPlayerEventsObservers.forEach { it.onPauseVideo() }
    }

    override fun onStopVideo() {
        analyticsPlayerEventsObservers.forEach { it.onStopVideo() }
    }

}
