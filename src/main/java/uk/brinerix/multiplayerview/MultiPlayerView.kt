/*
 * Hosts one player fragment inside a FrameLayout and forwards playback, ad, track, subtitle and
 * caption calls to it. createPlayerView picks a fragment manager from an activity or an added
 * fragment, inflates a fit or crop layout, and puts a factory-made fragment into the inner
 * container. Each onDraw sizes the player for the scale type; for center-crop the fragment is made
 * larger than the view, and its resize callback scrolls two scroll containers to center it. The
 * view also listens to its own player, and control calls and callbacks update three state enums.
 * Those states decide whether duration, position and ad data come live from the fragment or from
 * cached last-known values.
 */
package uk.brinerix.multiplayerview

import android.content.Context
import android.graphics.Canvas
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import kotlin.math.abs
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.analytics.AnalyticsPlayerEvents
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.SsaiAdData
import uk.brinerix.multiplayerview.data.models.videoParams.BrightcovePlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.ExoplayerPlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings.ScaleType
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.BasePlayerFragment
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.BrightcovePlayerFragment
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.PlayerFragmentFactory
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerFragmentCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerSettingsCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer.ExoPlayerFragment

/**
 * Acts as its own PlayerFragmentCallbacks and PlayerCallbacks. createPlayerView always puts this
 * view in the callback list, so its state tracking gets player events as well as the caller's
 * listener.
 */
class MultiPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle), PlayerFragmentCallbacks, PlayerCallbacks {

    /**
     * Set by the setOnTouchListener override and handed to every fragment and layout created
     * afterwards.
     */
    private var touchListener: OnTouchListener? = null
    private var onTouchListener: OnTouchListener? = null
    /**
     * These getters call findViewById on each access. They return null until a layout with these
     * ids is inflated, and after recreation they follow the current layout.
     */
    private val horizontal_scroll: HorizontalScrollView? get() = findViewById(R.id.horizontal_scroll)
    private val vertical_scroll: ScrollView? get() = findViewById(R.id.vertical_scroll)
    private val multiplayerview_layout: FrameLayout? get() = findViewById(R.id.multiplayerview_layout)
    /**
     * Stored at the end of createPlayerView and reused by destroy and refreshPlayer.
     */
    private var fragmentManager: FragmentManager? = null

    /**
     * Caches of the last non-null values read from the fragment. They are served once the controls
     * state is DESTROY.
     */
    private var _lastKnownCurrentAdData: SsaiAdData? = null
    private var _lastKnownPlaybackPosition: Long = 0L
    private var _lastKnownVideoDuration: Long = 0L

    /**
     * Starts as the global settings and is replaced only when createPlayerView receives non-null
     * settings.
     */
    private var playerSettings: PlayerSettings = MultiPlayerViewSettings.playerSettings
    var videoFragment: BasePlayerFragment? = null

    private var view: View? = null
    /**
     * Ad configuration id from the last playVideo(params) call. A change between calls rebuilds
     * the player.
     */
    private var currentAdConfigId: String? = null

    /**
     * All three states are written only through updatePlayerState.
     */
    private var playerAdBreakState: PlayerAdBreakState = PlayerAdBreakState.UNKNOWN
    private var playerControlsState: PlayerControlsState = PlayerControlsState.UNKNOWN
    private var playerCallbacksState: PlayerCallbacksState = PlayerCallbacksState.UNKNOWN

    // A layout group without a background skips onDraw, where the player is sized.
    init { setWillNotDraw(false) }

    /**
     * False until a fragment manager was available at creation, and false again after destroy
     * clears videoFragment.
     */
    val isPlayerViewCreated get() = currentFragment != null

    fun createPlayerView(
        context: Context,
        playerCallbacks: PlayerCallbacks? = null,
        analyticsPlayerEvents: AnalyticsPlayerEvents? = null,
        vararg playerSettings: PlayerSettings
    ) {
        // A context that is not a FragmentActivity creates nothing, with no error. Only the first
        // settings object is used.
        if (context is FragmentActivity) {
            createPlayerView(playerSettings.firstOrNull(), context, null, playerCallbacks, analyticsPlayerEvents)
        }
    }

    fun createPlayerView(
        activity: FragmentActivity,
        playerCallbacks: PlayerCallbacks? = null,
        analyticsPlayerEvents: AnalyticsPlayerEvents? = null,
        vararg playerSettings: PlayerSettings
    ) {
        createPlayerView(playerSettings.firstOrNull(), activity, null, playerCallbacks, analyticsPlayerEvents)
    }

    fun createPlayerView(
        fragment: Fragment,
        playerCallbacks: PlayerCallbacks? = null,
        analyticsPlayerEvents: AnalyticsPlayerEvents? = null,
        vararg playerSettings: PlayerSettings
    ) {
        createPlayerView(playerSettings.firstOrNull(), null, fragment, playerCallbacks, analyticsPlayerEvents)
    }

    private fun createPlayerView(
        playerSettings: PlayerSettings?,
        activity: FragmentActivity?,
        fragment: Fragment?,
        playerCallbacks: PlayerCallbacks?,
        analyticsPlayerEvents: AnalyticsPlayerEvents?
    ) {
        // An activity wins over a fragment. A fragment that is not added yields a null manager:
        // the layout is still inflated, but no player fragment is created.
        val safeFragmentManager: FragmentManager? = activity?.supportFragmentManager ?: fragment?.let {
            if (it.isAdded) it.childFragmentManager
            else null
        }

        // Nulls are dropped, so the caller may pass no listener and no analytics sink.
        val tempPlayerCallbacks = listOf(this, playerCallbacks).mapNotNull { it }
        val tempAnalyticsEvents = listOf(analyticsPlayerEvents).mapNotNull { it }

        createPlayerView(playerSettings, safeFragmentManager, tempPlayerCallbacks, tempAnalyticsEvents)
    }

    private fun createPlayerView(
        playerSettings: PlayerSettings?,
        fragmentManager: FragmentManager?,
        playerCallbacks: List<PlayerCallbacks>,
        analyticsPlayerEvents: List<AnalyticsPlayerEvents>
    ) {
        // The state becomes CREATE before any work, even if no fragment ends up being created.
        updatePlayerState(PlayerControlsState.CREATE)
        playerSettings?.let { this.playerSettings = it }
        // With no settings passed, the scale type comes from the global settings rather than from
        // this view's stored settings.
        val scaleType = playerSettings?.scaleType ?: MultiPlayerViewSettings.playerSettings.scaleType

        // FIT_XY and any other type fall back to the fit layout.
        val layout = when (scaleType) {
            ScaleType.CENTER_CROP -> R.layout.multiplayerview_layout_crop
            ScaleType.FIT_CENTER -> R.layout.multiplayerview_layout_fit
            else -> R.layout.multiplayerview_layout_fit
        }

        // Removes the previously inflated layout so that recreating does not stack layouts inside
        // this view.
        this.view = this.view?.run {
            removeView(this)
            null
        }

        // Inflated without a root and then added. Inside apply, this is the inflated view, so the
        // listener goes onto it directly rather than through this class's override.
        this.view = inflate(context, layout, null)?.apply {
            addView(this)
            this.setOnTouchListener(touchListener)
            // The scroll containers only follow the player, they never scroll on user touch
            vertical_scroll?.setOnTouchListener { _, _ -> true }
            horizontal_scroll?.setOnTouchListener { _, _ -> true }

            // Uses the parameter, not the field. If it is null, no fragment is made and
            // videoFragment keeps its old value.
            fragmentManager?.let {
                val newFragment: BasePlayerFragment = PlayerFragmentFactory.createPlayerFragment(
                    this@MultiPlayerView.touchListener,
                    this@MultiPlayerView.playerSettings,
                    playerCallbacks,
                    this@MultiPlayerView,
                    analyticsPlayerEvents
                )

                try {
                    // commitAllowingStateLoss lets the replace run even after the host saved its
                    // state. Any exception is only printed, and the new fragment is still recorded
                    // below.
                    it.beginTransaction()
                        .replace(multiplayerview_layout?.id ?: -1, newFragment)
                        .commitAllowingStateLoss()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                this@MultiPlayerView.videoFragment = newFragment
            }

            this@MultiPlayerView.fragmentManager = fragmentManager
        }
    }

    /**
     * Sizing runs on every draw, so the player follows size changes of this view.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        resizeView()
    }

    private fun resizeView() {
        val scaleType = playerSettings.scaleType

        // All-zero bounds mean the view has not been laid out yet, so there is nothing to size
        // against.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) return

        val height = abs(bottom - top)
        val width = abs(right - left)

        // FIT_CENTER passes -1,-1 to the fragment, and FIT_XY stretches the player to this view's
        // size. CENTER_CROP computes a 16:9 box that covers the view.
        when (scaleType) {
            ScaleType.FIT_CENTER -> {
                currentFragment?.resizeFragment(-1, -1)
            }

            ScaleType.FIT_XY -> {
                currentFragment?.resizePlayer(width, height)
            }

            ScaleType.CENTER_CROP -> {
                // The box starts at full width. If that is too short, it is made full height and
                // widened instead. For example, 1080x1920: width gives 1080/1.778 ≈ 608 in height,
                // which is below 1920, so the box becomes 3413x1920. For 1920x800, the box is
                // 1920x1080 and is cropped vertically.
                var fragmentWidth = width
                var fragmentHeight = (width / DEFAULT_ASPECT_RATIO).roundToInt()

                if (height > fragmentHeight) {
                    fragmentHeight = height
                    fragmentWidth = (height * DEFAULT_ASPECT_RATIO).roundToInt()
                }

                // The layout parameter changes and the fragment resize are posted, so they run
                // after the current draw pass instead of inside it.
                post {
                    horizontal_scroll?.let {
                        it.layoutParams.width = width
                        it.layoutParams.height = fragmentHeight
                    }

                    vertical_scroll?.let {
                        it.layoutParams.width = width
                        it.layoutParams.height = height
                    }

                    currentFragment?.resizeFragment(fragmentWidth, fragmentHeight)
                }
            }
        }
    }

    /**
     * Sets a first size as soon as the fragment is ready: 1,1 for crop and -1,-1 otherwise. The
     * real crop size comes on the next onDraw.
     */
    override fun onFragmentReady() {
        if (playerSettings.scaleType == ScaleType.CENTER_CROP) {
            currentFragment?.resizeFragment(1, 1)
        } else {
            currentFragment?.resizeFragment(-1, -1)
        }
    }

    /**
     * Scrolls by half the overflow in each direction to center the oversized fragment. For
     * example, a 3413-wide fragment in a 1080-wide view gives (3413-1080)/2 = 1166. Integer
     * division drops odd halves.
     */
    override fun onFragmentResize(width: Int, height: Int) {
        val deltaWidth = width - this.width
        val deltaHeight = height - this.height

        vertical_scroll?.scrollTo(0, deltaHeight / 2)
        horizontal_scroll?.scrollTo(deltaWidth / 2, 0)
    }

    /**
     * Returns the fragment for chaining, or null when there is no player.
     */
    fun setMutePlayer(mutePlayer: Boolean): BasePlayerFragment? = currentFragment?.also { it.setMutePlayer(mutePlayer) }

    val isBuffering get() = currentFragment?.isBuffering() ?: false

    val isSeekingTo get() = currentFragment?.isSeekingTo() ?: false

    /**
     * Plain alias of videoFragment.
     */
    val currentFragment: BasePlayerFragment? get() = videoFragment

    @JvmOverloads
    fun playVideo(applyOnCastSession: Boolean = true) {
        // The state becomes PLAY even when there is no fragment to play.
        updatePlayerState(PlayerControlsState.PLAY)
        currentFragment?.playVideo(applyOnCastSession)
    }

    @JvmOverloads
    fun playVideo(applyOnCastSession: Boolean = false, videoUrl: String, videoExtension: String?, seekTo: Long, offlineKey: ByteArray) {
        updatePlayerState(PlayerControlsState.PLAY)
        currentFragment?.playVideo(applyOnCastSession, videoUrl, videoExtension, seekTo, offlineKey)
    }

    @JvmOverloads
    fun playVideo(applyOnCastSession: Boolean = false, videoUrl: String, videoExtension: String?, seekTo: Long) {
        updatePlayerState(PlayerControlsState.PLAY)
        currentFragment?.playVideo(applyOnCastSession, videoUrl, videoExtension, seekTo)
    }

    @JvmOverloads
    fun playVideo(applyOnCastSession: Boolean = true, playVideoParams: PlayVideoParams?) {
        updatePlayerState(PlayerControlsState.PLAY)

        // The new id is stored before the comparison. A null new id counts as "" and differs from
        // any previous id, so it also forces a refresh. In that branch the params go to the
        // rebuilt player's fragment.
        val currentAdConfigId = this.currentAdConfigId
        this.currentAdConfigId = playVideoParams?.adConfigId

        // A different ad configuration needs a fresh player
        if (currentAdConfigId != null && currentAdConfigId != (this.currentAdConfigId ?: "")) {
            refreshPlayer()
            currentFragment?.playVideo(applyOnCastSession, playVideoParams)
        } else {
            // Params are passed only when their kind matches the fragment's kind. For example,
            // Brightcove params with an ExoPlayer fragment match neither branch, and nothing is
            // played.
            if ((currentFragment == null || currentFragment is ExoPlayerFragment) &&
                (playVideoParams == null || playVideoParams is ExoplayerPlayVideoParams)
            ) {
                currentFragment?.playVideo(applyOnCastSession, playVideoParams)
            } else if ((currentFragment == null || currentFragment is BrightcovePlayerFragment) &&
                (playVideoParams == null || playVideoParams is BrightcovePlayVideoParams)
            ) {
                currentFragment?.playVideo(applyOnCastSession, playVideoParams)
            }
        }
    }

    val playVideoParams get() = currentFragment?.playVideoParams

    @JvmOverloads
    fun pause(applyOnCastSession: Boolean = true) {
        updatePlayerState(PlayerControlsState.PAUSE)
        currentFragment?.pausePlayer(applyOnCastSession)
    }

    @JvmOverloads
    fun destroy(applyOnCastSession: Boolean = true) {
        // DESTROY is set first, so duration, position and ad data getters switch to their cached
        // values.
        updatePlayerState(PlayerControlsState.DESTROY)
        currentFragment?.let {
            // Cleared before destroyPlayer, so anything reading currentFragment during teardown
            // already sees no player.
            videoFragment = null
            it.destroyPlayer(applyOnCastSession)

            fragmentManager?.run {
                // Uses the manager stored at creation. If none was stored, the fragment is
                // destroyed but not removed.
                beginTransaction()?.remove(it)?.commitAllowingStateLoss()
            }
        }
    }

    @JvmOverloads
    fun resume(applyOnCastSession: Boolean = true) {
        // Unlike play, this leaves the controls state unchanged.
        currentFragment?.resumePlayer(applyOnCastSession)
    }

    /**
     * Plays on from where [pause] left the video, as [resume] does.
     */
    @JvmOverloads
    fun play(applyOnCastSession: Boolean = true) {
        updatePlayerState(PlayerControlsState.PLAY)
        resume(applyOnCastSession)
    }

    /**
     * Does nothing without a fragment. Otherwise it tears the player down with applyOnCastSession
     * false and recreates the view with the stored manager. It reuses the old fragment's callback
     * and analytics observer lists, so listeners carry over to the new fragment.
     */
    private fun refreshPlayer() {
        videoFragment?.run {
            destroy(applyOnCastSession = false)
            createPlayerView(playerSettings, this@MultiPlayerView.fragmentManager, playerCallbacksObservers, analyticsPlayerEventsObservers)
        }
    }

    val isPlaying get() = currentFragment?.isPlaying() ?: false

    fun seekTo(seekTo: Long) {
        currentFragment?.seekTo(seekTo)
    }

    val isPaused: Boolean get() = currentFragment?.isPaused() ?: false

    /**
     * A live duration of 0 falls back to the cached one.
     */
    val lastKnownVideoDuration get() = if (videoDuration > 0) videoDuration else _lastKnownVideoDuration

    /**
     * Reading this has a side effect: every live value is written into the cache.
     */
    val videoDuration
        get() = when (playerControlsState) {
            PlayerControlsState.DESTROY -> _lastKnownVideoDuration
            else -> currentFragment?.getVideoDuration()?.also { _lastKnownVideoDuration = it } ?: 0L
        }

    val lastKnownPlaybackPosition get() = if (playbackPosition > 0) playbackPosition else _lastKnownPlaybackPosition

    /**
     * ENDED is checked first, so an ended video reports 0 even after destroy.
     * lastKnownPlaybackPosition then falls back to the cache.
     */
    val playbackPosition
        get() = when {
            playerCallbacksState == PlayerCallbacksState.ENDED -> 0L
            playerControlsState == PlayerControlsState.DESTROY -> _lastKnownPlaybackPosition
            else -> currentFragment?.getPlaybackPosition()?.also {
                _lastKnownPlaybackPosition = it
            } ?: 0L
        }

    /**
     * Reads straight from the fragment with no caching, so it is 0 after destroy.
     */
    val playBackPositionExcludingAds get() = currentFragment?.getPlayBackPositionExcludingAds() ?: 0L

    fun shouldUpdatePlayerProgress() = !isSeekingTo

    val lastKnownCurrentAdData get() = currentAdData ?: _lastKnownCurrentAdData

    /**
     * A null from the fragment does not clear the cache. Only updateCurrentPlayerAdData clears it,
     * outside an ad break.
     */
    private val currentAdData
        get() = when (playerControlsState) {
            PlayerControlsState.DESTROY -> _lastKnownCurrentAdData
            else -> currentFragment?.getCurrentAdData()?.also {
                _lastKnownCurrentAdData = it
            }
        }

    val isAdRunning get() = currentAdData != null

    /**
     * Returns null when there is no ad, the URL is null or empty, or parsing throws.
     */
    fun getAdExternalUrl() = try {
        if (currentAdData?.externalUrl?.isNotEmpty() == true) {
            Uri.parse(currentAdData?.externalUrl)
        } else throw Exception()
    } catch (e: Exception) {
        null
    }

    /**
     * 1-based position of the running ad in its group; the third ad gives 3. Returns -1 when no ad
     * is running or no group contains it.
     */
    val currentAdIndex: Int
        get() {
            return currentAdData?.let { ad ->
                adListOfCurrentAd?.indexOfFirst { it.isSameAd(ad) }?.plus(1) ?: -1
            } ?: -1
        }

    val numberOfAds get() = adListOfCurrentAd?.size ?: 0

    /**
     * getAdDataList yields groups of ads. This picks the first group that holds an ad matching the
     * current one.
     */
    val adListOfCurrentAd: List<SsaiAdData>?
        get() = currentFragment?.run {
            currentAdData?.let { ad ->
                getAdDataList().firstOrNull {
                    it.any { it.isSameAd(ad) }
                }
            }
        }

    val isLiveStream: Boolean get() = currentFragment?.isLiveStream ?: false

    /**
     * These three use the last-known ad, so they can stay true after destroy until the cache is
     * cleared.
     */
    val isPreRollAdRunning get() = lastKnownCurrentAdData?.adType == SsaiAdData.AdType.PRE_ROLL

    val isMidRollAdRunning get() = lastKnownCurrentAdData?.adType == SsaiAdData.AdType.MID_ROLL

    val isPostRollAdRunning get() = lastKnownCurrentAdData?.adType == SsaiAdData.AdType.POST_ROLL

    val bufferedPercentage get() = currentFragment?.getBufferedPercentage() ?: 0

    /**
     * Uses the same kind matching as playVideo. Mismatched params are dropped silently.
     */
    fun setPlayVideoParams(playVideoParams: PlayVideoParams?) {

        if ((currentFragment == null || currentFragment is ExoPlayerFragment) &&
            (playVideoParams == null || playVideoParams is ExoplayerPlayVideoParams)
        ) {
            currentFragment?.playVideoParams = playVideoParams
        } else if ((currentFragment == null || currentFragment is BrightcovePlayerFragment) &&
            (playVideoParams == null || playVideoParams is BrightcovePlayVideoParams)
        ) {
            currentFragment?.playVideoParams = playVideoParams
        }

    }

    fun selectSubtitleTrack(format: VideoSettings) {
        currentFragment?.let { it.selectSubtitleTrack(it.activity, format) }
    }

    fun selectAudioTrack(format: VideoSettings) {
        currentFragment?.let { it.selectAudioTrack(it.activity, format) }
    }

    fun selectVideoTrack(format: VideoSettings) {
        currentFragment?.let { it.selectVideoTrack(it.activity, format) }
    }

    /**
     * True when the fragment offers any of subtitles, audio tracks, video quality or playback
     * speed.
     */
    fun canShowPopup(): Boolean {
        if (currentFragment == null) return false

        return currentFragment!!.hasSubtitles ||
            currentFragment!!.hasAudioTracks ||
            currentFragment!!.hasVideoQuality ||
            currentFragment!!.hasAudioTracks ||
            currentFragment!!.hasPlaybackSpeed
    }

    /**
     * Stores the listener for fragments created later and applies it to the inner container now.
     * Because super is not called, this view's own touch listener is not set.
     */
    override fun setOnTouchListener(l: OnTouchListener?) {
        touchListener = l
        multiplayerview_layout?.setOnTouchListener(l)
    }

    fun setControlsAvailable(controllerAvailable: Boolean) {
        currentFragment?.setControlsAvailable(controllerAvailable)
    }

    override fun performClick(): Boolean {
        // The fragment's click handler goes first. Without a fragment, the click falls to the
        // inner container; with neither, it returns false.
        return currentFragment?.playerViewClick() ?: multiplayerview_layout?.performClick() ?: false
    }

    /**
     * Integer percent of the position over the duration: 30000 of 120000 gives 25. Reading it also
     * refreshes both caches through the getters.
     */
    val playingPercentage
        get() = when {
            playbackPosition > 0 && videoDuration > 0 -> playbackPosition * 100 / videoDuration
            else -> 0L
        }

    fun showAudioLanguageDialog(callbacks: PlayerSettingsCallbacks) {
        currentFragment?.showAudioLanguageDialog(callbacks)
    }

    fun showSubtitlesLanguageDialog(callbacks: PlayerSettingsCallbacks) {
        currentFragment?.showSubtitlesLanguageDialog(callbacks)
    }

    /**
     * Declared nullable, but the elvis makes it false rather than null when there is no fragment.
     */
    val isSubtitlesEnabled: Boolean? get() = currentFragment?.isSubtitlesEnabled() ?: false

    fun findClosedCaptionMargin() {
        currentFragment?.findClosedCaptionMargin()
    }

    fun moveClosedCaptionToVisibleSpace(position: Int) {
        currentFragment?.moveClosedCaptionToVisibleSpace(position)
    }

    fun restoreClosedCaptionPosition() {
        currentFragment?.restoreClosedCaptionMargin()
    }

    fun showSubtitles() {
        currentFragment?.showSubtitles(true)
    }

    fun hideSubtitles() {
        currentFragment?.showSubtitles(false)
    }

    val playerGroupCollectionSettings get() = currentFragment?.playerGroupCollectionSettings

    val hasAudioTracks get() = currentFragment?.hasAudioTracks ?: false

    val hasSubtitles get() = currentFragment?.hasSubtitles ?: false

    val hasVideoQuality get() = currentFragment?.hasVideoQuality ?: false

    /**
     * Each player callback maps to a callbacks state. Callbacks without their own state still call
     * updatePlayerState to refresh the caches.
     */
    override fun onPlayerInitialized() {
        updatePlayerState(playerCallbacks = PlayerCallbacksState.INITIALIZED)
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        updatePlayerState(playerCallbacks = PlayerCallbacksState.READY)

    }

    override fun onBuffering() {
        updatePlayerState(playerCallbacks = PlayerCallbacksState.BUFFERING)
    }

    override fun onVideoEnded() {
        updatePlayerState(playerCallbacks = PlayerCallbacksState.ENDED)
    }

    override fun onPlayerError(errorCode: String?) {
        updatePlayerState(playerCallbacks = PlayerCallbacksState.ERROR)
    }

    override fun onServerStoppedStreamingError(message: String?) {
        updatePlayerState()
    }

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
        updatePlayerState()
    }

    override fun onAdBreakStarted() {
        updatePlayerState(playerAdBreak = PlayerAdBreakState.AD_BREAK_STARTED)
    }

    override fun onAdBreakEnded() {
        updatePlayerState(playerAdBreak = PlayerAdBreakState.AD_BREAK_ENDED)
    }

    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {
        updatePlayerState()
    }

    /**
     * The defaults are the current values, so a caller with one named argument changes just that
     * state.
     */
    private fun updatePlayerState(
        playerControls: PlayerControlsState = playerControlsState,
        playerCallbacks: PlayerCallbacksState = playerCallbacksState,
        playerAdBreak: PlayerAdBreakState = playerAdBreakState
    ) {
        this.playerAdBreakState = playerAdBreak
        this.playerControlsState = playerControls
        this.playerCallbacksState = playerCallbacks

        // States are set before the reads below, so DESTROY or ENDED already applies when the
        // caches are refreshed. playingPercentage also reads the position, which refreshes its
        // cache.
        updateCurrentPlayerAdData()

        // Read to refresh the cached last known values
        videoDuration
        playingPercentage
    }

    private fun updateCurrentPlayerAdData() {
        // Reading currentAdData during an ad break caches the running ad. Any other ad-break state
        // drops the cached ad.
        if (playerAdBreakState == PlayerAdBreakState.AD_BREAK_STARTED) {
            currentAdData
        } else {
            _lastKnownCurrentAdData = null
        }
    }

    // PLAYER STATE ENUMS

    enum class PlayerControlsState {
        CREATE, PLAY, PAUSE, DESTROY, UNKNOWN
    }

    enum class PlayerCallbacksState {
        INITIALIZED, READY, BUFFERING, ENDED, ERROR, UNKNOWN
    }

    enum class PlayerAdBreakState {
        AD_BREAK_STARTED, AD_BREAK_ENDED, UNKNOWN
    }

    // COMPANION OBJECT

    companion object {
        const val CURRENT_FRAGMENT = "current_fragment"
        /**
         * 16:9 width-to-height ratio used by the center-crop sizing.
         */
        const val DEFAULT_ASPECT_RATIO: Float = (16f / 9f)
    }

}
