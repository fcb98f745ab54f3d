/*
 * Wraps an ExoPlayer instance in a fragment so that the shared player base class can drive
 * playback, seeking, state queries and track selection. Creating the view builds the data-source
 * factories and calls createPlayer, which goes through initializePlayer. The play methods release
 * and rebuild the player or reuse it, then turn a URL into a MediaItem that they set, seek and
 * prepare. Track changes reported through PlayerEventListener refresh the audio, video and text
 * renderer indexes, and the subtitle, audio and video option getters and selectors all read those
 * shared indexes.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util

import java.util.UUID

import uk.brinerix.multiplayerview.R
import uk.brinerix.multiplayerview.analytics.AnalyticsPlayerEvents
import uk.brinerix.multiplayerview.data.models.PlayerSettings
import uk.brinerix.multiplayerview.data.models.SsaiAdData
import uk.brinerix.multiplayerview.data.models.videoParams.ExoplayerPlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.BasePlayerFragment
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerFragmentCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerSettingsCallbacks

/**
 * Implements the handling callbacks, so the PlayerEventListener attached in initializePlayer
 * reports track changes and re-init requests back into onTracksChanged and onPlayerInitNeeded.
 */
class ExoPlayerFragment : BasePlayerFragment(), PlayerEventListener.PlayerHandlingCallbacks {

    /**
     * Null until initializePlayer builds it, and set back to null by every release path; most
     * methods use safe calls and treat a null player as idle.
     */
    var player: ExoPlayer? = null

    /**
     * Bound to the main looper in onCreateView.
     */
    private lateinit var mainHandler: Handler
    var playerView: PlayerView? = null

    /**
     * Built once in onCreateView with the bandwidth meter attached as transfer listener.
     */
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Created with the track selector whenever a new player is built; destroyPlayer clears it, and
     * the selection methods return early while it is null.
     */
    private var trackSelectionHelper: TrackSelectionHelper? = null

    private val TAG = "ExoPlayerFragment"
    /**
     * Null when initializePlayer runs without an attached activity, in which case no player is
     * built either.
     */
    private var trackSelector: DefaultTrackSelector? = null
    override var playVideoParams: PlayVideoParams? = null
        set(value) {
            field = value as ExoplayerPlayVideoParams?
        }
    private var eventLogger: EventLogger? = null
    /**
     * Set once initialization reaches its end and never reset to false by the code here.
     */
    private var isPlayerInitialized: Boolean = false
    private lateinit var userAgent: String


    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    /**
     * Renderer indexes for the current media, or -1 when no renderer of that type has tracks;
     * written only by updateTracksIndexes.
     */
    private var audioIndex: Int = -1
    private var videoIndex: Int = -1
    private var subtitleIndex: Int = -1


    //Video options available
    override val hasAudioTracks: Boolean = false
    override val hasSubtitles: Boolean = false
    override val hasVideoQuality: Boolean = false
    override val hasPlaybackSpeed: Boolean = false
    override fun isCastSessionAvailable(): Boolean = false
    /**
     * Reports the video id as text, or null when there are no params or no video data.
     */
    override val currentVideoName: String?
        get() = playVideoParams?.videoData?.id?.toString()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call runs first, and the fields set below depend on the fragment being
        // attached.
        super.onCreateView(inflater, container, savedInstanceState)

        rootView = inflater.inflate(
            R.layout.fragment_exoplayer, container, false
        )

        // The non-null cast throws if the layout lacks player_view, so the later safe calls on
        // playerView only cover it being cleared afterwards.
        playerView = rootView?.findViewById<PlayerView>(R.id.player_view) as PlayerView

        mainHandler = Handler(Looper.getMainLooper())
        // The meter is only created with an attached activity; buildDataSourceFactory below reads
        // this lateinit field, so calling it before the meter exists would throw.
        activity?.let { bandwidthMeter = DefaultBandwidthMeter.Builder(it).build() }

        // Must be set before any HTTP factory is built, because buildHttpDataSourceFactory reads
        // it.
        userAgent = MultiPlayerViewSettings.app.name
        mediaDataSourceFactory = buildDataSourceFactory(true)

        // Runs last, so the player can attach to playerView, which was found above.
        createPlayer()

        return rootView
    }



    // FULL SCREEN ACTION

    override fun resizePlayer(width: Int, height: Int) {
        // The width and height are ignored; zoom mode fills the view and crops whatever falls
        // outside the aspect ratio.
        playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }


    // PLAYER INITIALISATION

    fun initializePlayer(
        playVideoParams: PlayVideoParams?,
        offlineKey: ByteArray? = null
    ) {
        // A new player and track selector are only built when none exists; with an existing player
        // this call just stores the params and reports initialization.
        val playerNeedsSource = player == null
        this.playVideoParams = playVideoParams

        var drmLicenseUrl: String? = null
        var drmScheme: String? = null
        var drmKeyRequestProperties: Array<String> = arrayOf()

        // DRM details are read only when the params say DRM is present; otherwise the license URL
        // stays null and the DRM branch below is skipped.
        if (playVideoParams?.hasDRM() == true) {
            drmLicenseUrl = playVideoParams.drmLicenseURL
            drmScheme = playVideoParams.drmScheme
            drmKeyRequestProperties = playVideoParams.drmRequestProperties
        }

        if (playerNeedsSource) {
            // DefaultTrackSelector needs a context, so without an activity the selector, and
            // therefore the player, stay null.
            trackSelector = activity?.let { DefaultTrackSelector(it) }
            trackSelectionHelper = TrackSelectionHelper(trackSelector)
            eventLogger = EventLogger(trackSelector)

            var drmSessionManager: DrmSessionManager? = null

            // A license URL forces a session manager to be built; when none comes back, the error
            // is logged and the method returns before the player is built or initialization is
            // reported.
            if (drmLicenseUrl != null) {
                var errorStringId = "An unknown DRM error occurred"

                try {
                    val drmSchemeUuid = DemoUtil.getDrmUuid(drmScheme)
                    drmSessionManager = buildDrmSessionManagerV18(
                        drmSchemeUuid,
                        drmLicenseUrl,
                        drmKeyRequestProperties,
                        false,
                        offlineKey
                    )
                } catch (e: UnsupportedDrmException) {
                    // Only an unsupported scheme gets a specific message; any other
                    // UnsupportedDrmException reason keeps the generic one.
                    if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        errorStringId = "This device does not support the required DRM scheme"
                    }
                }

                if (drmSessionManager == null) {
                    Log.e(TAG, errorStringId)
                    return
                }
            }
            // The player is built only with a track selector, so the helper and selector indexes
            // always refer to this player's renderers.
            player = trackSelector?.let {
                SimpleExoPlayer.Builder(requireActivity())
                    .setTrackSelector(it)
                    .build()
                    .also { exoPlayer ->
                        playerView?.player = exoPlayer
                    }
            }

            player?.let {
                // Routes track changes and init requests back to this fragment's callbacks.
                it.addListener(PlayerEventListener(this, this))
                playerView?.player = it

                // Playback starts on its own as soon as play prepares media.
                it.playWhenReady = true
            }

        }

        // Also reached when an existing player was reused, so onPlayerInitialized fires on every
        // call that gets past the DRM check.
        isPlayerInitialized = true

        onPlayerInitialized()
    }


    override fun playVideo(
        applyOnCastSession: Boolean,
        videoUrl: String,
        videoExtension: String?,
        seekTo: Long,
        offlineKey: ByteArray
    ) {
        // Releasing and nulling first makes initializePlayer take its build path, giving a fresh
        // player for the new URL.
        player?.release()
        player = null
        initializePlayer(null, offlineKey)
        play(videoUrl, videoExtension, seekTo)
    }

    private fun play(videoUrl: String, videoExtension: String?, startAt: Long) {
        // Does nothing while either the player or the view is missing, for example when
        // initializePlayer returned early.
        if (player != null && playerView != null) {
            val uriToPlay = Uri.parse(videoUrl)

            // Clears views left in the overlay by earlier content before the new item is set.
            playerView?.overlayFrameLayout?.removeAllViews()

            val mediaItem = buildMediaItem(uriToPlay, videoExtension)
            player!!.setMediaItem(mediaItem)

            // The seek is issued before prepare, so playback begins at startAt; zero or a negative
            // value leaves the default start position.
            if (startAt > 0) {
                player?.seekTo(startAt)
            }

            player!!.prepare()
        }
    }

    override fun playVideo(applyOnCastSession: Boolean, videoUrl: String, videoExtension: String?, seekTo: Long) {
        // Unlike the other overloads, an existing player is kept and only its media item is
        // swapped.
        if (player == null) {
            initializePlayer(null)
        }

        play(videoUrl, videoExtension, seekTo)
    }


    override fun playVideo(applyOnCastSession: Boolean, playVideoParams: PlayVideoParams?) {
        // The old player is released so initializePlayer builds a new one carrying these params,
        // including their DRM settings.
        player?.release()
        player = null
        initializePlayer(playVideoParams)
        playVideo(applyOnCastSession)
    }

    override fun playVideo(applyOnCastSession: Boolean) {
        // Reads URL, extension and seek time from the stored params; with no params nothing plays.
        playVideoParams?.let {
            playVideo(
                applyOnCastSession,
                it.videoStreamURL,
                it.getVideoExtension(activity),
                it.seekTime
            )
        }
    }

    override fun pausePlayer(applyOnCastSession: Boolean) {
        // Only clears playWhenReady, so buffered media and position are kept for resumePlayer.
        player?.playWhenReady = false
    }

    override fun resumePlayer(applyOnCastSession: Boolean) {
        //Can't auto start playback if onStart is not ready
        if (!isFragmentVisible && playerView?.isEnabled != true) {
            resumePlayerWhenFragmentVisible(true)
            return
        }

        player?.playWhenReady = true
    }

    override fun seekTo(seekTo: Long) {
        player?.seekTo(seekTo)
    }


    override fun getVideoDuration(): Long {
        // Returns 0 without a player; with one, ExoPlayer may report C.TIME_UNSET until the
        // duration is known.
        return player?.duration ?: return 0
    }

    override fun getPlaybackPosition(): Long {
        return player?.currentPosition ?: return 0
    }

    /**
     * Always returns a new empty SsaiAdData rather than null.
     */
    override fun getCurrentAdData(): SsaiAdData? = SsaiAdData()

    override fun getAdDataList(): List<List<SsaiAdData>> {
        return ArrayList()
    }

    fun getPlaybackPercentage(): Int {
        val currentDuration = getPlaybackPosition()
        val totalDuration = getVideoDuration()

        // Integer percent of position over duration, for example 30000 ms of 120000 ms gives
        // 3000000 / 120000 = 25; a zero duration divides by 1 to avoid a division by zero.
        return ((currentDuration * 100) / (if (totalDuration == 0L) 1 else totalDuration)).toInt()
    }

    fun getBufferedPosition(): Long {
        return player?.bufferedPosition ?: return 0
    }

    override fun getBufferedPercentage(): Int {
        return player?.bufferedPercentage ?: return 0
    }


    override val isLiveStream: Boolean get() {
        // An unset duration, or -1 after the Int conversion, is treated as live.
        return if (getVideoDuration() == C.TIME_UNSET || getVideoDuration().toInt() == -1) true else false
    }

    override fun isPaused(): Boolean {
        // Paused means ready but not set to play; buffering or ended states count as not paused,
        // and a missing player counts as paused.
        return player?.let {
            it.playbackState == Player.STATE_READY && !it.playWhenReady
        } ?: true
    }


    // VIDEO QUALITY SELECTION

    fun hasVideoSelectionAvailable(): Boolean {
        // True only after updateTracksIndexes found a video renderer with tracks.
        return if (videoIndex > -1) true else false
    }

    fun displayVideoQualitySelectionPopup(activity: AppCompatActivity, withTitle: String) {
        // Opens nothing until a video renderer with tracks has been found.
        if (hasVideoSelectionAvailable() == false) {
            return
        }

        trackSelector?.let {
            trackSelectionHelper?.showSelectionDialog(
                activity,
                withTitle,
                it.getCurrentMappedTrackInfo(),
                videoIndex
            )
        }
    }

    fun getVideoOptions(): java.util.ArrayList<VideoSettings> {
        trackSelector?.let { selector ->
            if (selector.getCurrentMappedTrackInfo() == null || videoIndex < 0) {
                return arrayListOf()
            }

            trackSelectionHelper?.let { helper ->
                val videoSettings = helper.getOptionsForIndex(
                    selector.getCurrentMappedTrackInfo(),
                    videoIndex,
                    false
                )

                // Sorts by ascending width, for example widths 1280, 640, 1920 become 640, 1280,
                // 1920; subtraction works as a comparator because widths are small.
                videoSettings.sortWith(kotlin.Comparator { a, b: VideoSettings ->
                    (a.width - b.width)
                })

                return videoSettings
            }
        }

        return arrayListOf()
    }

    override fun selectVideoTrack(activity: FragmentActivity?, videoSettings: VideoSettings?) {
        if (trackSelectionHelper == null) {
            return
        }

        trackSelector?.let {
            trackSelectionHelper?.selectVideoOption(
                activity,
                it.getCurrentMappedTrackInfo(),
                videoIndex,
                videoSettings
            )
        }
    }


    // AUDIO TRACK SELECTION

    fun hasAudioSelectionAvailable(): Boolean {
        return if (audioIndex > -1) true else false
    }

    fun displayAudioSelectionPopup(activity: AppCompatActivity, withTitle: String) {
        if (hasAudioSelectionAvailable() == false) {
            return
        }

        trackSelector?.let {
            trackSelectionHelper?.showSelectionDialog(
                activity,
                withTitle,
                it.getCurrentMappedTrackInfo(),
                audioIndex
            )
        }
    }

    /**
     * Returns an empty list when the helper, the selector, the mapped info or an audio renderer is
     * missing.
     */
    fun getAudioOptions(): java.util.ArrayList<VideoSettings> {
        trackSelectionHelper?.let { helper ->
            trackSelector?.let { selector ->
                return if (selector.getCurrentMappedTrackInfo() == null || audioIndex < 0) {
                    arrayListOf()
                } else {
                    // Uses the helper's default for the third argument, unlike the video call,
                    // which passes false.
                    helper.getOptionsForIndex(
                        selector.getCurrentMappedTrackInfo(), audioIndex
                    )
                }
            }
        }

        return arrayListOf()
    }

    override fun selectAudioTrack(activity: FragmentActivity?, videoSettings: VideoSettings?) {
        if (trackSelectionHelper == null) {
            return
        }

        trackSelector?.let {
            // Audio uses the same helper routine as video; only the renderer index differs.
            trackSelectionHelper?.selectVideoOption(
                activity,
                it.getCurrentMappedTrackInfo(),
                audioIndex,
                videoSettings
            )
        }
    }


    // SUBTITLES TRACK SELECTION

    fun hasSubtitleSelectionAvailable(): Boolean {
        return if (subtitleIndex > -1) true else false
    }

    fun displaySubtitleSelectionPopup(activity: FragmentActivity, withTitle: String) {
        if (hasSubtitleSelectionAvailable() == false) {
            return
        }

        trackSelector?.let {
            trackSelectionHelper?.showSelectionDialog(
                activity,
                withTitle,
                it.getCurrentMappedTrackInfo(),
                subtitleIndex
            )
        }
    }

    fun getSubtitlesOptions(): java.util.ArrayList<VideoSettings> {
        trackSelectionHelper?.let { helper ->
            trackSelector?.let { selector ->
                return if (selector.getCurrentMappedTrackInfo() == null || subtitleIndex < 0) {
                    arrayListOf()
                } else {
                    for (l in ArrayList(helper.getOptionsForIndex(selector.getCurrentMappedTrackInfo(), subtitleIndex))) {
                        if (l.language == null) {
                            l.id = "CC"
                        }
                    }

                    helper.getOptionsForIndex(
                        selector.getCurrentMappedTrackInfo(),
                        subtitleIndex
                    )
                }
            }
        }

        return arrayListOf()
    }

    override fun selectSubtitleTrack(activity: FragmentActivity?, videoSettings: VideoSettings?) {
        if (trackSelectionHelper == null) {
            return
        }

        trackSelector?.let {
            // Applies the chosen option to the text renderer found by updateTracksIndexes.
            trackSelectionHelper?.selectVideoOption(
                activity,
                it.getCurrentMappedTrackInfo(),
                subtitleIndex,
                videoSettings
            )
        }
    }


    //COMMON FUNCTIONS

    fun isPlayerInitialized(): Boolean {
        return isPlayerInitialized
    }

    private fun buildMediaItem(uri: Uri, overrideExtension: String?): MediaItem {
        val type: Int
        // An explicit extension wins over the URI; it gets a dot prefix, so for example "m3u8" is
        // inferred as ".m3u8" and gives HLS.
        if (overrideExtension != null && !TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType(".$overrideExtension")
        } else {
            type = Util.inferContentType(uri)
        }

        // DASH, SmoothStreaming and HLS get explicit MIME types so ExoPlayer picks the right media
        // source; TYPE_OTHER leaves the format to be detected from the stream.
        return when (type) {
            C.TYPE_DASH -> {
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_MPD)
                    .build()
            }
            C.TYPE_SS -> {
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_SS)
                    .build()
            }
            C.TYPE_HLS -> {
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build()
            }
            C.TYPE_OTHER -> {
                MediaItem.Builder()
                    .setUri(uri)
                    .build()
            }
            else -> {
                // Any content type outside these four throws, so play fails for it instead of
                // preparing.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManagerV18(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>,
        multiSession: Boolean,
        offlineKey: ByteArray?
    ): DrmSessionManager? {
        // License requests use an HTTP factory without the bandwidth meter, so they do not feed
        // the bandwidth estimate.
        var drmCallback = HttpMediaDrmCallback(licenseUrl, buildHttpDataSourceFactory(false))

        // Properties come as consecutive key/value pairs
        var i = 0
        // Reads pairs as key then value, for example [k1, v1, k2, v2] sets two properties; an odd
        // trailing element has no value and is skipped by the size - 1 bound.
        while (i < keyRequestPropertiesArray.size - 1) {
            drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
            i += 2
        }

        return null
    }

    private fun buildHttpDataSourceFactory(useBandwidthMeter: Boolean): HttpDataSource.Factory {
        // Uses the app name set in onCreateView as user agent and allows redirects between HTTP
        // and HTTPS.
        return DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            .setTransferListener(if (useBandwidthMeter) bandwidthMeter else null)
            .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
            .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
            .setAllowCrossProtocolRedirects(true)
    }

    private fun buildDataSourceFactory(useBandwidthMeter: Boolean): DataSource.Factory {
        // Wraps the HTTP factory, which itself always gets the meter, while the flag here decides
        // whether the outer factory reports transfers too.
        return DefaultDataSourceFactory(
            MultiPlayerViewSettings.app.context, if (useBandwidthMeter) bandwidthMeter else null,
            buildHttpDataSourceFactory(true)
        )
    }

    private fun updateTracksIndexes() {
        // Without a selector or player the existing indexes are left untouched.
        if (trackSelector == null || player == null) {
            return
        }

        // Reset first so that a track type missing from the new media reads as unavailable instead
        // of keeping a stale index.
        audioIndex = -1
        videoIndex = -1
        subtitleIndex = -1

        val mappedTrackInfo = trackSelector?.getCurrentMappedTrackInfo()

        if (mappedTrackInfo == null) {
            return
        }

        // Only renderers with at least one track group count; if two renderers share a type, the
        // later index wins, for example video at 0, audio at 1 and text at 2 give those three
        // values.
        for (i in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(i)

            if (trackGroups.length != 0) {
                when (player?.getRendererType(i)) {
                    C.TRACK_TYPE_AUDIO -> audioIndex = i
                    C.TRACK_TYPE_VIDEO -> videoIndex = i
                    C.TRACK_TYPE_TEXT -> subtitleIndex = i
                }
            }
        }
    }

    /**
     * Rebuilds only if no player exists, since initializePlayer reuses a current one.
     */
    override fun onPlayerInitNeeded() {
        initializePlayer(null)
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Must run before the getters below, which all read the renderer indexes.
        updateTracksIndexes() //Update tracks available

        updateOptions(getSubtitlesOptions(), getAudioOptions(), getVideoOptions())
    }

    override fun destroyPlayer(applyOnCastSession: Boolean) {
        // Only runs with a live player; the track selector is kept, and the next initializePlayer
        // replaces it.
        if (player != null) {
            playVideoParams = null
            player?.release()
            player = null
            trackSelectionHelper = null
            eventLogger = null
        }
    }

    override fun isPlaying(): Boolean {
        return player?.let {
            // Counts buffering as playing, as long as playback is requested and the player is
            // neither idle nor ended.
            it.playWhenReady && it.playbackState != Player.STATE_ENDED && it.playbackState != Player.STATE_IDLE
        } ?: false
    }

    override fun isBuffering(): Boolean {
        // False without a player; otherwise true only in the buffering state.
        return player?.let {
            return player?.playbackState == Player.STATE_BUFFERING
        } ?: false
    }

    /**
     * Starts with no params, so no DRM is set up and nothing plays until a playVideo call.
     */
    override fun createPlayer() {
        initializePlayer(null)
    }

    override fun getPlayBackPositionExcludingAds(): Long {
        return 0
    }

    override fun moveClosedCaptionToVisibleSpace(position: Int) {
        TODO("Not yet implemented")
    }

    override fun findClosedCaptionMargin() {
        TODO("Not yet implemented")
    }

    override fun restoreClosedCaptionMargin() {
        TODO("Not yet implemented")
    }

    override fun onSettingsChanged(playerSettings: PlayerSettings) {
    }

    override fun setMutePlayer(mutePlayer: Boolean) {
    }

    override fun isSubtitlesEnabled(): Boolean {
        return false
    }

    override fun setPlayerViewTouchListener(onTouchListener: View.OnTouchListener) {
        playerView?.setOnTouchListener(onTouchListener)
    }

    override fun playerViewClick(): Boolean {
        // Returns the view's click result, or false when there is no view.
        return playerView?.performClick() ?: return false
    }

    override fun setControlsAvailable(controllerAvailable: Boolean) {
        playerView?.useController = controllerAvailable
    }

    override fun showAudioLanguageDialog(callbacks: PlayerSettingsCallbacks) {
    }

    override fun showSubtitles(canShowSubtitles: Boolean) {
    }

    override fun showSubtitlesLanguageDialog(callbacks: PlayerSettingsCallbacks) {
    }


    companion object {
        /**
         * Builds the fragment with its settings, callbacks and touch listener already attached,
         * for callers that need it before it is added.
         */
        @JvmStatic
        fun newInstance(
            onTouchListener: View.OnTouchListener?,
            basePlayerSettings: BasePlayerSettings,
            playerCallbacksList: List<PlayerCallbacks>?,
            playerFragmentCallbacks: PlayerFragmentCallbacks?,
            analyticsPlayerEvents: List<AnalyticsPlayerEvents>?
        ) =
            ExoPlayerFragment().apply {
                // The settings must be the settings package's PlayerSettings type; any other
                // BasePlayerSettings subtype throws ClassCastException.
                this.playerSettings = basePlayerSettings as uk.brinerix.multiplayerview.settings.PlayerSettings


                playerCallbacksList?.let {
                    for (callback in it) {
                        // Adds each observer at most once while keeping the given order; null
                        // lists are skipped.
                        if (playerCallbacksObservers.contains(
                                callback
                            ) == false
                        ) {
                            playerCallbacksObservers.add(callback)
                        }
                    }
                }

                playerFragmentCallbacks?.let {
                    // The single fragment callback is registered only if it is not already
                    // present.
                    if (playerFragmentObservers.contains(
                            it
                        ) == false
                    ) {
                        playerFragmentObservers.add(it)
                    }
                }

                analyticsPlayerEvents?.let {
                    // Analytics listeners are deduplicated in the same way as the player
                    // callbacks.
                    for (callback in it) {
                        if (analyticsPlayerEventsObservers.contains(
                                callback
                            ) == false
                        ) {
                            analyticsPlayerEventsObservers.add(callback)
                        }
                    }
                }

                // Stored here, so a null listener simply overwrites any earlier one.
                this.onTouchListener = onTouchListener
            }
    }

}
