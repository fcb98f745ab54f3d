/*
 * Hosts a Brightcove video view inside a player fragment and converts between the app's player
 * interface and the Brightcove event bus. createPlayer connects the view's EventEmitter and a cast
 * media manager to this fragment. processEvent then turns emitted events into the base class's
 * playback callbacks, ad marker lists, and settings groups for captions, audio tracks and speeds.
 * playVideo requests audio focus and resolves the stream. It then adds the video to the local
 * view, hands it to the SSAI plugin when an ad config exists, or forwards it to the cast receiver.
 * Once an SSAI timeline arrives, position and duration are read from it, so content time leaves
 * out ad time.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels

import com.brightcove.cast.controller.BrightcoveCastMediaManager
import com.brightcove.player.captioning.BrightcoveCaptionFormat
import com.brightcove.player.captioning.LoadCaptionsService
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.mediacontroller.MediaControllerConfig
import com.brightcove.player.model.Video
import com.brightcove.player.network.HttpRequestConfig
import com.brightcove.player.util.VideoUtil
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.SSAIComponent
import com.brightcove.ssai.timeline.Timeline
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.gms.cast.MediaInfo

import kotlin.math.roundToInt

import uk.brinerix.analytics.Analytics
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.R
import uk.brinerix.multiplayerview.analytics.AnalyticsPlayerEvents
import uk.brinerix.multiplayerview.analytics.VideoAdsEvent
import uk.brinerix.multiplayerview.analytics.VideoPlaybackFailureEvent
import uk.brinerix.multiplayerview.data.models.AudioTrackEntrySettings
import uk.brinerix.multiplayerview.data.models.AudioTrackGroupSettings
import uk.brinerix.multiplayerview.data.models.CaptionsEntrySettings
import uk.brinerix.multiplayerview.data.models.CaptionsGroupSettings
import uk.brinerix.multiplayerview.data.models.PlaybackSpeedEntrySettings
import uk.brinerix.multiplayerview.data.models.PlaybackSpeedGroupSettings
import uk.brinerix.multiplayerview.data.models.PlayerEntrySettings
import uk.brinerix.multiplayerview.data.models.PlayerSettings
import uk.brinerix.multiplayerview.data.models.SsaiAdData
import uk.brinerix.multiplayerview.data.models.videoParams.BrightcovePlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.utils.extensions.addAdTargetingParameters
import uk.brinerix.multiplayerview.utils.extensions.getBrightcoveAudioTrackData
import uk.brinerix.multiplayerview.utils.extensions.getBrightcoveCaptionsData
import uk.brinerix.multiplayerview.utils.extensions.getBrightcovePlaybackSpeedData
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.BrightcoveCastHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerFragmentCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerSettingsCallbacks
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

/**
 * createPlayer registers this fragment as a listener on the view's emitter, so every subscribed
 * event type arrives in processEvent.
 */
class BrightcovePlayerFragment : BasePlayerFragment(), EventListener {
    private val TAG = "BrightcovePlayerFragment"
    /**
     * Scoped to the activity, so analytics parameters and app identifiers set by the activity or
     * other fragments reach this player.
     */
    private val cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel by activityViewModels()

    /**
     * Created by getPlugin the first time a video with an ad config is played, then reused for
     * every later video while the fragment lives.
     */
    private var plugin: SSAIComponent? = null

    /**
     * Written only through setPlayVideoParameters, which also passes the same value to the cast
     * handler.
     */
    private var playVideoParameters: BrightcovePlayVideoParams? = null

    /**
     * Taken from the latest adDataReady event and cleared by removeExistingAds before each play,
     * so position and duration use raw player values until new ad data arrives.
     */
    private var timeline: Timeline? = null

    /**
     * Lets findClosedCaptionMargin capture the original bottom padding only once; assigning
     * playVideoParams resets it to false.
     */
    private var isCCMovedToVisibleArea: Boolean = false
    /**
     * The caption view's bottom padding before moveClosedCaptionToVisibleSpace changed it;
     * restoreClosedCaptionMargin puts it back.
     */
    private var ccPaddingBottom: Int = 0

    // evaluated once, when the fragment is constructed
    private val isPlayerViewClean: Boolean = playerView?.list?.size == 0 && playerView?.currentIndex == -1

    /**
     * Kept so abandonAudioFocus can release focus through the same manager. Only one of the
     * request and the listener below is set, depending on the API level.
     */
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    private val analytics: Analytics
        get() = playerSettings.analytics

    /**
     * Set at the end of createPlayer. Before that, emits and once-listeners that go through this
     * field are skipped.
     */
    private var eventEmitter: EventEmitter? = null

    /**
     * Cache for getHttpRequestConfig, rebuilt only when the ad config id changes.
     */
    private var httpRequestConfig: HttpRequestConfig? = null

    private var brightcoveCastMediaManager: CustomBrightcoveCastMediaManager? = null
    /**
     * Stored when a captions or audio dialog is opened; its onAccept runs when the matching dialog
     * OK event reaches processEvent.
     */
    private var pendingPlayerSettingsCallbacks: PlayerSettingsCallbacks? = null

    override var playVideoParams: PlayVideoParams?
        get() {
            return playVideoParameters
        }
        set(value) {
            // The value must be BrightcovePlayVideoParams or null; any other PlayVideoParams
            // subtype throws ClassCastException here.
            setPlayVideoParameters(value as BrightcovePlayVideoParams?)
            isCCMovedToVisibleArea = false
        }

    /**
     * Public and read only by hasAudioTracks.
     */
    var audioTracks: List<String>? = null
    override val hasAudioTracks: Boolean
        get() {
            // A null list counts as -1. Null or one track gives false, and two or more tracks give
            // true.
            return (audioTracks?.size ?: -1) > 1
        }

    override val hasSubtitles: Boolean
        get() {
            // Falls back to false when the view or its caption controller is missing.
            return playerView?.closedCaptioningController?.checkIfCaptionsExist(playerView?.currentVideo) ?: false
        }

    override val hasVideoQuality: Boolean = false

    override val hasPlaybackSpeed: Boolean
        get() {
            // True when the extension finds at least one speed entry for the current video under
            // the current settings groups.
            return getCurrentVideoBrightcovePlaybackSpeedData().isNotEmpty()
        }

    override val currentVideoName: String?
        get() {
            // Returns the video id, not a display title.
            return playVideoParameters?.video?.id
        }

    // a live stream reports a duration of -1
    override val isLiveStream: Boolean
        get() {
            // Both values go through the cast and timeline logic below. A position of 0 with a
            // duration of -1 counts as live, and the duration is truncated to Int before the
            // comparison.
            return getPlaybackPosition() >= 0 && getVideoDuration().toInt() == -1
        }

    /**
     * Looked up on every access, so it is null before onCreateView has inflated rootView.
     */
    val playerView: BaseVideoView?
        get() {
            rootView?.let { rootView ->
                return rootView.findViewById(R.id.player_view)
            }
            return null
        }

    /**
     * Container given to the SSAI plugin in getPlugin for companion ads.
     */
    private val adFrame: FrameLayout?
        get() {
            rootView?.let { rootView ->
                return rootView.findViewById(R.id.ad_frame)
            }
            return null
        }

    private var catalog: Catalog? = null
    private var offlineCatalog: OfflineCatalog? = null

    /**
     * Does nothing for this player. Captions, audio and speed changes arrive through
     * onSettingsChanged instead.
     */
    override fun selectVideoTrack(activity: FragmentActivity?, format: VideoSettings?) {
    }

    override fun selectAudioTrack(activity: FragmentActivity?, format: VideoSettings?) {
    }

    override fun selectSubtitleTrack(activity: FragmentActivity?, format: VideoSettings?) {
    }

    override fun setControlsAvailable(controllerAvailable: Boolean) {
    }

    /**
     * rootView must be assigned before createPlayer, because playerView finds the Brightcove view
     * through rootView and createPlayer does nothing without it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_brightcove, container, false)
        createPlayer()
        observeAnalytics()
        return rootView
    }

    private fun observeAnalytics() {
        // The pair carries the user token first and the application id second.
        // sendCrossDeviceResumeAnalytics emits only when both are non-null.
        cdrAnalyticsViewModel.getAnalyticsParams().observe(viewLifecycleOwner) {
                sendCrossDeviceResumeAnalytics(it?.first, it?.second)
            }
        // Copies the source and destination identifiers into the Brightcove view's own analytics
        // whenever they change.
        cdrAnalyticsViewModel.getAppIdentifiers().observe(viewLifecycleOwner) { identifiers ->
            identifiers?.let {
                playerView?.let { player ->
                    player.analytics.setSource(it.source.value)
                    player.analytics.setDestination(it.destination)
                }
            }
        }
    }

    /**
     *
     * Method used to process the events received from the brightcove player
     * @param event Event object containing params and information
     * */
    override fun processEvent(event: Event) {
        // Events that arrive after the fragment has left its activity tear down local playback
        // only; a cast session is not ended.
        if (activity == null) {
            destroyPlayer(false)
            return
        }
        Log.d(TAG, event.toString())
        // Each case here matches one of the types subscribed in createPlayer.
        when (event.type) {
            "bufferingStarted" -> {
                // The buffering flag is what isBuffering reports.
                buffering = true
                onBuffering()
            }
            "bufferingCompleted" -> {
                buffering = false
                onPlayerReady(true)
            }
            "completed" -> {
                // Stop is reported before the ended callback, so observers see the stop first.
                buffering = false
                onStopVideo()
                onVideoEnded()
            }
            "play" -> {
                onPlayVideo()
                onPlayerReady(true)
            }
            "pause" -> {
                onPauseVideo()
                onPlayerReady(false)
            }
            "error" -> {
                // Missing params turn into empty strings, and the failure event is still tracked.
                val video = playVideoParameters?.videoStreamURL ?: ""
                val adUrl = playVideoParameters?.adConfigId ?: ""

                // Checked apart from the ignore rule below, so a stuck playlist can fire both this
                // callback and onPlayerError.
                if (isPlayListError(event)) {
                    onServerStoppedStreamingError("HLSPlayListError")
                }

                // Reported only when the error is not on the ignore list and playback has stopped
                // or the network is gone. An error that arrives while still playing with a network
                // is only logged.
                if (
                    !isErrorToIgnore(event) &&
                    (!isPlaying() || !MultiPlayerViewSettings.isNetworkAvailable(activity))
                ) {
                    buffering = false
                    onStopVideo()
                    // error_code is passed only when it is a String; otherwise null is passed.
                    onPlayerError((event.properties["error_code"] as? String))

                    analytics.track(
                        VideoPlaybackFailureEvent(
                            video,
                            "",
                            adUrl,
                            "",
                            "",
                            "",
                        ),
                    )
                }
            }
            "readyToPlay" -> {
                // When the receiver already holds this stream, the local view is cleared so it
                // does not play alongside the receiver, and readiness follows the receiver's
                // playing state.
                if (isCurrentStreamLoadedOnReceiverCastApp()) {
                    playerView?.clear()
                    onPlayerReady(isCurrentStreamPlayingOnReceiverCastApp())
                } else {
                    onPlayerReady(true)
                }
            }
            "seekTo" -> {
                // The seek timestamp recorded here is what isSeekingTo checks in seekTo until
                // didSeekTo resets it.
                updateLastSeekToTime()
            }
            "didSeekTo" -> {
                resetLastSeekTime()
            }
            "startAdBreak" -> {
                onAdBreakStarted()
            }
            "endAdBreak" -> {
                onAdBreakEnded()
            }
            "adDataReady" -> {
                // Markers are turned into whole percentages of the content length. For example, a
                // marker at 30000 in a 120000 content length gives 25.
                val vmapTimeLine = event.getProperty("vmapTimeline", Timeline::class.java)
                onAdMarkerListLoaded(vmapTimeLine.adMarkerPositions, vmapTimeLine.adMarkerPositions.map { ((it / vmapTimeLine.contentLength.toDouble()) * 100).roundToInt() })
                // Stored after the markers are reported. From now on, position and duration are
                // derived from this timeline.
                timeline = vmapTimeLine
            }
            "adError" -> {
                val video = playVideoParameters?.videoStreamURL ?: ""
                val adUrl = playVideoParameters?.adConfigId ?: ""
                val source = playVideoParameters?.videoStreamURL ?: ""

                analytics.track(
                    VideoAdsEvent(
                        video = video,
                        adUrl = adUrl,
                        videoId = "",
                        sourceTrackingId = source,
                        videoErrorCode = "",
                        videoErrorName = "",
                    ),
                )

                // The Boolean is not read here. The call logs the error text through
                // isErrorToIgnore(String).
                isErrorToIgnore(event)
            }
            "setVideoStill" -> {
                // Stops the emitter's default handling and later listeners for this event. Here it
                // only serves as the point at which the speed list is rebuilt.
                event.preventDefault()
                event.stopPropagation()
                extractPlaybackSpeedSettings(event)
            }
            "captionsLanguages" -> {
                extractCaptionsSettings(event)
            }
            "audioTracks" -> {
                extractAudioTrackSettings(event)
            }
            "captionsDialogOk" -> {
                // When no dialog callbacks are pending, processEvent simply returns.
                pendingPlayerSettingsCallbacks?.onAccept() ?: return
            }
            "audioTracksDialogOk" -> {
                pendingPlayerSettingsCallbacks?.onAccept() ?: return
            }
            "odrmLicenseError" -> {
                // A DRM license failure is reported without an error code.
                onPlayerError(null)
            }
            else -> {
                // Types that have no case here are logged at error level and otherwise ignored.
                Log.e("processEvent", event.toString())
            }
        }
    }

    /**
     * Empty or null track names are dropped, and an entry is selected when it equals the event's
     * current track. For example, tracks en, empty, fr with track fr give two entries with fr
     * selected. The group is created or replaced only when more than one entry remains, so a
     * single track leaves any earlier group as it was.
     */
    private fun extractAudioTrackSettings(event: Event) {
        val selectedAudioTrack = event.properties["track"] as? String
        // When the property is not a list, the result is null and nothing changes.
        val audioTracks = event.properties["tracks"] as? List<String>
        audioTracks?.mapNotNull { audioTrack->
            if (audioTrack != null && audioTrack.isNotEmpty()) {
                AudioTrackEntrySettings(audioTrack, isSelected = selectedAudioTrack != null && audioTrack == selectedAudioTrack)
            } else {
                null
            }
        }?.toMutableList()?.let { audioTrackEntrySettingsList ->
            if (audioTrackEntrySettingsList.size > 1) {
                // Registering this fragment on each entry sends user selections back to
                // onSettingsChanged.
                audioTrackEntrySettingsList.forEach { entry ->
                    entry.settingsObserverList.add(this)
                }
                playerGroupCollectionSettings.apply {
                    // Updates the existing group in place or appends a new one, so this code never
                    // adds a second audio group.
                    audioTrackGroupSettings?.updatePlayerEntrySettingsList(audioTrackEntrySettingsList)
                        ?: playerGroupSettingsList.add(AudioTrackGroupSettings(playerEntrySettingsList = audioTrackEntrySettingsList))
                }
            }
        }
    }

    /**
     * Builds entries from the default speed list and marks the one equal to the default selected
     * speed. For example, 0.5, 1 and 2 with a default of 1 selects the 1.0 entry. Unlike audio, an
     * empty or missing list still replaces or creates the group, leaving it empty.
     */
    private fun extractPlaybackSpeedSettings(event: Event) {
        (getDefaultPlaybackSpeedList()
            ?.map {
                val speed = it.toFloat()
                PlaybackSpeedEntrySettings(speed, isSelected = speed == getDefaultSelectedPlaybackSpeed())
            } ?: emptyList())
            .toMutableList()
            .let { playbackSpeedEntrySettingsList ->
                playbackSpeedEntrySettingsList.forEach { entry ->
                    entry.settingsObserverList.add(this)
                }
                playerGroupCollectionSettings.apply {
                    playbackSpeedGroupSettings?.updatePlayerEntrySettingsList(playbackSpeedEntrySettingsList)
                        ?: playerGroupSettingsList.add(PlaybackSpeedGroupSettings(playerEntrySettingsList = playbackSpeedEntrySettingsList))
                }
            }
    }

    /**
     * Null or empty language codes are dropped. When any remain, one extra entry with an empty
     * language is appended, using the default entry's display name and selection state. An empty
     * result still replaces the group, which clears earlier captions.
     */
    private fun extractCaptionsSettings(event: Event) {
        val captionsLanguages = event.properties["languages"] as? List<String>
        (captionsLanguages?.mapNotNull { language ->
            if (language != null && language.isNotEmpty()) {
                CaptionsEntrySettings(language)
            } else {
                null
            }
        } ?: emptyList()).toMutableList().let { captionsEntrySettingsList ->
            if (captionsEntrySettingsList.isNotEmpty()) {
                captionsEntrySettingsList.add(CaptionsEntrySettings("", PlayerEntrySettings.defaultPlayerEntrySettings.displayName, PlayerEntrySettings.defaultPlayerEntrySettings.isSelected, PlayerEntrySettings.defaultPlayerEntrySettings.settingsObserverList))
                captionsEntrySettingsList.forEach { entry ->
                    entry.settingsObserverList.add(this)
                }
            }
            playerGroupCollectionSettings.apply {
                captionsGroupSettings?.updatePlayerEntrySettingsList(captionsEntrySettingsList)
                    ?: playerGroupSettingsList.add(CaptionsGroupSettings(playerEntrySettingsList = captionsEntrySettingsList))
            }
        }
    }

    /**
     * Checks errorMessage first, then message, then error_code, and returns an empty string when
     * none is present.
     */
    fun getEventErrorMessage(event: Event): String {
        return if (event.properties["errorMessage"] != null) {
            event.properties["errorMessage"].toString()
        } else if (event.properties["message"] != null) {
            event.properties["message"].toString()
        } else if (event.properties["error_code"] != null) {
            event.properties["error_code"].toString()
        } else {
            ""
        }
    }

    /**
     * Ignorable only when the event carries an ExoPlaybackException under error or a String under
     * error_code, and the text from getEventErrorMessage matches the fixed list. Because that text
     * prefers errorMessage, an error_code can be hidden by a message that does not match.
     */
    fun isErrorToIgnore(event: Event?): Boolean {
        if (event == null) {
            return false
        }

        if (event.properties.containsKey("error") && event.properties["error"] is ExoPlaybackException && isErrorToIgnore(getEventErrorMessage(event))) {
            return true
        }

        if (event.properties.containsKey("error_code") && event.properties["error_code"] is String && isErrorToIgnore(getEventErrorMessage(event))) {
            return true
        }

        return false
    }

    /**
     * Exact, case-sensitive comparison against four fixed messages. Every message checked is also
     * logged.
     */
    fun isErrorToIgnore(error: String): Boolean {
        Log.e(TAG, error)

        return error == "Current video is null" ||
            error == "Ad config not found" ||
            error == "VIDEO_URLS_RETRIEVE_FAILURE" ||
            error == "onLoadError: sourceId: -1"
    }

    /**
     * Matches only an ExoPlaybackException whose message contains the stuck-playlist text. A null
     * message gives false.
     */
    private fun isPlayListError(event: Event?): Boolean {
        if (event != null) {
            if (event.properties.containsKey("error")) {
                val error = event.properties["error"] as Exception
                if (error is ExoPlaybackException) {
                    val message = error.message ?: return false
                    if (message.contains("PlaylistStuckException")) {
                        return true
                    }
                }
            }
        }

        return false
    }

    override fun resizePlayer(width: Int, height: Int) {
        // Zero or negative sizes are ignored, so the render view keeps its last size.
        if (width > 0 && height > 0) {
            playerView?.renderView?.setVideoSize(width, height)
        }
    }

    /**
     * Only selected entries trigger a change; deselecting an entry does nothing here. Each
     * settings object matches at most one of the three types.
     */
    override fun onSettingsChanged(playerSettings: PlayerSettings) {
        if (playerSettings is CaptionsEntrySettings && playerSettings.isSelected) {
            selectCaptionsEntrySettings(playerSettings)
        }

        if (playerSettings is AudioTrackEntrySettings && playerSettings.isSelected) {
            selectAudioTrackEntrySettings(playerSettings)
        }

        if (playerSettings is PlaybackSpeedEntrySettings && playerSettings.isSelected) {
            selectPlaybackSpeedEntrySettings(playerSettings)
        }
    }

    /**
     * Does nothing until the layout is inflated. The Brightcove media controller is removed, and
     * the cast manager is built on the same emitter so cast and player events share one bus.
     */
    override fun createPlayer() {
        playerView?.let { mediaView ->
            mediaView.setMediaController(null as MediaController?)

            val eventEmitter = mediaView.eventEmitter
            brightcoveCastMediaManager = CustomBrightcoveCastMediaManager(activity as Context, eventEmitter)

            brightcoveCastHandler?.forensicWMT = cdrAnalyticsViewModel.getForensicWMT()
            // The forensic token is set as a property and also passed to setGoogleCastComponent.
            // The cast setup uses whatever params exist at this point, which may be null.
            brightcoveCastHandler?.setGoogleCastComponent(eventEmitter, brightcoveCastMediaManager, playVideoParameters?.videoData?.accountData, playVideoParameters?.adConfigId, cdrAnalyticsViewModel.getForensicWMT())

            // Each type subscribed below is handled in processEvent.
            eventEmitter.on("completed", this)
            eventEmitter.on("readyToPlay", this)
            eventEmitter.on("bufferingStarted", this)
            eventEmitter.on("bufferingCompleted", this)
            eventEmitter.on("play", this)
            eventEmitter.on("pause", this)
            eventEmitter.on("error", this)
            eventEmitter.on("setVideoStill", this)
            eventEmitter.on("odrmLicenseError", this)
            eventEmitter.on("audioTracks", this)
            eventEmitter.on("captionsDialogOk", this)
            eventEmitter.on("audioTracksDialogOk", this)
            eventEmitter.on("captionsLanguages", this)
            eventEmitter.on("audioTracks", this)
            eventEmitter.on("seekTo", this)
            eventEmitter.on("didSeekTo", this)
            eventEmitter.on("adDataReady", this)
            eventEmitter.on("startAdBreak", this)
            eventEmitter.on("endAdBreak", this)
            // Stored only after the subscriptions above are in place.
            // sendCrossDeviceResumeAnalytics and the playVideo once-listeners depend on this
            // field.
            this.eventEmitter = eventEmitter
            onPlayerInitialized()
        }
    }

    /**
     * Emits the user and application ids as base analytics parameters on the player's bus. Nothing
     * is sent when either id is null or before createPlayer has set the emitter.
     */
    private fun sendCrossDeviceResumeAnalytics(userToken: String?, applicationId: String?) {
        if (applicationId != null && userToken != null) {
            eventEmitter?.emit(
                "addAnalyticsBaseParams",
                mapOf(
                    "baseParams" to mapOf(
                        "user" to userToken,
                        "application" to applicationId,
                    ),
                ),
            )
        }
    }

    /**
     * Focus is requested, but the result is never checked. The callback runs 100 ms later on the
     * calling thread's Looper, whether or not focus was granted, unless the fragment is destroyed.
     */
    private fun requestAudioFocus(callback: Runnable) {
        // Releases any earlier request first, so at most one focus request or listener is held at
        // a time.
        abandonAudioFocus()
        val am = activity?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager = am
        // API 26 and above use AudioFocusRequest; older versions use the stream-based call. Both
        // pause only locally, on transient or permanent loss. Other focus changes are ignored.
        if (android.os.Build.VERSION.SDK_INT >=
            android.os.Build.VERSION_CODES.O
        ) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener { i: Int ->
                    when (i) {
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> pausePlayer(false)
                    }
                }
                .build()
            audioFocusRequest = request
            am?.requestAudioFocus(request)
        } else {
            val listener = AudioManager.OnAudioFocusChangeListener { i ->
                when (i) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> pausePlayer(false)
                }
            }
            audioFocusListener = listener
            am?.requestAudioFocus(listener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
        }
        delayedCallbacksHandler.postDelayed(callback, 100)
    }

    /**
     * Uses the release call that matches the API level used to request focus, then clears both
     * fields, so a second call does nothing.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        } else {
            audioFocusListener?.let { audioManager?.abandonAudioFocus(it) }
        }
        audioFocusRequest = null
        audioFocusListener = null
    }

    /**
     * Method used to automatically play the current video set for the player
     * */
    override fun playVideo(applyOnCastSession: Boolean) {
        // Skipped when the fragment is detached, because the work below needs the activity and the
        // view.
        if (!isAdded || activity == null) return

        // The caption state is saved as off before each load. selectCaptionsEntrySettings saves it
        // as on again when a caption track is chosen.
        showSubtitles(false)

        requestAudioFocus {
            // The params and view are read when the delayed callback runs, not when playVideo was
            // called.
            playVideoParameters?.let { playVideoParameters ->
                playerView?.let { player ->
                    removeExistingAds()
                    // Runs once the stream lookup has filled in the video. It returns the
                    // once-listener token, 0 when the cast list lacks the video, or null when
                    // there is no emitter.
                    fun setSourceSuccessCallback(video: Video): Int? {
                        // add custom forensic Watermarking Token
                        VideoUtil.addWatermarkingToken(video, cdrAnalyticsViewModel.getForensicWMT())
                        video.addAdTargetingParameters(playVideoParameters)
                        // Without a cast session, the local list is cleared before the new video
                        // is added. With one, the cast manager loads media info instead.
                        if (!isCastSessionAvailable()) {
                            player.clear()
                        } else {
                            brightcoveCastMediaManager?.loadMediaInfo(applyOnCastSession)
                        }
                        // Without an ad config, the video is added directly unless a video with
                        // the same id is already in the list. With an ad config, it goes to the
                        // SSAI plugin instead.
                        val httpRequestConfig = getHttpRequestConfig()
                        if (httpRequestConfig == null) {
                            if (player.list.firstOrNull { it.id == video.id } == null) {
                                player.add(video)
                            }
                        } else {
                            getPlugin()?.processVideo(video)
                        }
                        val seekTime = playVideoParameters.seekTime
                        // On cast, the video is selected by index. On the next setSource event,
                        // the receiver loads it, with a seek when seekTime is positive.
                        if (isCastSessionAvailable()) {
                            val index = player.list.indexOfFirst { it.id == video.id }
                            if (index != -1) {
                                player.currentIndex = index
                                return eventEmitter?.once("setSource") {
                                    brightcoveCastMediaManager?.let {
                                        if (seekTime > 0) {
                                            it.loadMediaInfo(applyOnCastSession, seekTime)
                                        } else {
                                            it.loadMediaInfo(applyOnCastSession)
                                        }
                                    }
                                }
                            }
                            return 0
                        }
                        // Locally, after didSetVideo the player seeks and the nested seekTo
                        // listener starts playback if the fragment is visible. For example,
                        // seekTime 90000 disables ads, seeks to 90000 ms, then enables ads and
                        // starts. With seekTime 0, ads are never toggled. The nested listener is
                        // registered before seekTo is called so it catches that seek.
                        return eventEmitter?.once("didSetVideo") {
                            eventEmitter?.once("seekTo") {
                                if (isFragmentVisible) {
                                    if (seekTime > 0) {
                                        playerView?.playbackController?.setAdsDisabled(false)
                                    }
                                    playerView?.start()
                                }
                            }
                            if (seekTime > 0) {
                                playerView?.playbackController?.setAdsDisabled(true)
                            }
                            playerView?.seekTo(seekTime.toInt())
                        }
                    }

                    // Buffering is reported while the asynchronous stream lookup runs.
                    onBuffering()

                    // The success path continues only if these params are still the current ones.
                    // A lookup that finishes after a newer playVideo replaced them is dropped.
                    playVideoParameters.findVideoStreamData(
                        videoFeaturesView,
                        { found: Boolean ->
                            val video = playVideoParameters.video
                            if (!found || video == null) {
                                onPlayerError(null)
                            } else if (playVideoParameters == this.playVideoParameters) {
                                setSourceSuccessCallback(video)
                            }
                        },
                        { onPlayerError(null) },
                    )
                }
            }
        }
    }

    /**
     * Method used to automatically play the current video set for the player
     * [offlineKey] is ignored by this player
     * */
    override fun playVideo(
        applyOnCastSession: Boolean,
        videoUrl: String,
        videoExtension: String?,
        seekTo: Long,
        offlineKey: ByteArray,
    ) {
        playVideo(applyOnCastSession, videoUrl, videoExtension, seekTo)
    }

    /**
     * Method used to automatically play the current video set for the player
     * */
    override fun playVideo(applyOnCastSession: Boolean, videoUrl: String, videoExtension: String?, seekTo: Long) {
        // Builds params from just the URL, extension and seek position. A result that is not
        // BrightcovePlayVideoParams becomes null, which clears the current params, so playVideo
        // then only requests focus.
        playVideo(
            applyOnCastSession,
            PlayVideoParams.createPlayVideoParams(null, null, null, null, videoUrl, null, null, null, null, videoExtension, seekTo) as? BrightcovePlayVideoParams,
        )
    }

    /**
     * Method used to automatically play the current video set for the player
     * @param playVideoParams video parameters to be played by the player
     * */
    override fun playVideo(applyOnCastSession: Boolean, playVideoParams: PlayVideoParams?) {
        // The params must be BrightcovePlayVideoParams or null; any other subtype throws
        // ClassCastException.
        setPlayVideoParameters(playVideoParams as BrightcovePlayVideoParams?)
        playVideo(applyOnCastSession)
    }

    /**
     *Method used to pause the playing video
     *@param applyOnCastSession boolean indicating if the pause should also be applied on the cast session
     * */
    override fun pausePlayer(applyOnCastSession: Boolean) {
        // While the receiver holds the stream, the local view is left alone, and the receiver is
        // paused only when applyOnCastSession is true.
        if (isCurrentStreamLoadedOnReceiverCastApp()) {
            if (applyOnCastSession) {
                onPlayerReady(false)
                getRemoteClient()?.pause()
            }
        } else {
            playerView?.pause()
        }
    }

    /**
     *Method used to stop the player from playing every video
     * */
    override fun destroyPlayer(applyOnCastSession: Boolean) {
        // Steps run in this order: report the stop, end the cast session if asked, free the local
        // player, unsubscribe from the emitter, then release audio focus.
        onStopVideo()

        // stop the remote client
        if (isCurrentStreamLoadedOnReceiverCastApp() && applyOnCastSession) {
            endCastSession()
        }

        // stop and free the resources from the brightcove player
        playerView?.let { player ->
            player.pause()
            player.clear()

            val videoDisplay = player.videoDisplay

            // Only an ExoPlayer-based display has its player released; other displays are only
            // paused and cleared.
            if (videoDisplay is ExoPlayerVideoDisplayComponent) {
                videoDisplay.exoPlayer?.release()
            }
        }

        eventEmitter?.off()
        abandonAudioFocus()
    }

    override fun onResume() {
        super.onResume()
        // Applies the caption state saved in the caption controller again when the fragment
        // returns.
        showSubtitles(isSubtitlesEnabled())
    }

    /**
     * Method used to resume the current playing video
     * @param applyOnCastSession Boolean indicating if the resume should also be applied on the cast session
     */
    override fun resumePlayer(applyOnCastSession: Boolean) {
        if (!isAdded || activity == null) return

        requestAudioFocus {
            // Picture-in-picture can only be queried from API 24. Below that, it counts as not in
            // picture-in-picture.
            val isInPictureInPictureMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity?.isInPictureInPictureMode
            } else {
                false
            }
            // Resumes when the fragment is visible and not in picture-in-picture, or whenever it
            // is in picture-in-picture. Otherwise, including when the activity is gone and the
            // mode is null, resuming is deferred to resumePlayerWhenFragmentVisible.
            if ((isFragmentVisible && isInPictureInPictureMode == false) || isInPictureInPictureMode == true) {
                // isPlayerViewClean was evaluated once when the fragment was built, not now.
                if (isPlayerViewClean) {
                    playVideo(applyOnCastSession)
                } else if (isCurrentStreamLoadedOnReceiverCastApp()) {
                    if (applyOnCastSession) {
                        onPlayerReady(true)
                        getRemoteClient()?.play()
                    }
                } else if (playerView?.isEnabled == true) {
                    // A live stream is reloaded through playVideo instead of resuming from the
                    // paused position.
                    if (playVideoParameters != null && isLiveStream) {
                        playVideo(applyOnCastSession)
                        return@requestAudioFocus
                    }
                    playerView?.start()
                }
            } else {
                resumePlayerWhenFragmentVisible(true)
            }
        }
    }

    override fun isPlaying(): Boolean {
        return if (isCurrentStreamLoadedOnReceiverCastApp()) {
            isCurrentStreamPlayingOnReceiverCastApp()
        } else {
            // Returns false when the view does not exist.
            playerView?.isPlaying ?: return false
        }
    }

    override fun isBuffering(): Boolean {
        return buffering
    }

    /**
     * Method used to seek to a defined seek time
     * @param seekTo the seek time to be set for the player
     */
    override fun seekTo(seekTo: Long) {
        // On cast, the seek goes to the receiver and clears the seek timer. Locally, it is ignored
        // while an earlier seek is still pending, and the position is truncated to Int.
        if (isCurrentStreamLoadedOnReceiverCastApp()) {
            resetLastSeekTime()
            getRemoteClient()?.seek(seekTo)
        } else if (!isSeekingTo()) {
            playerView?.seekTo(seekTo.toInt())
        }
    }

    /**
     * @return Boolean value indicating if the player is paused
     * */
    override fun isPaused(): Boolean {
        // Anything that is not playing counts as paused, including having no view.
        return !isPlaying()
    }

    /**
     * @return the duration of the current playing video
     * */
    override fun getVideoDuration(): Long {
        // Checked in this order: receiver duration on cast, then the current ad's duration during
        // an ad, then raw view duration with no timeline. Otherwise the timeline's content length
        // is used, which leaves out ad time.
        return when {
            isCurrentStreamLoadedOnReceiverCastApp() -> getRemoteClient()?.streamDuration ?: 0L
            playerView != null && getCurrentAdData() != null -> getCurrentAdData()?.duration ?: 0
            timeline == null -> playerView?.duration?.toLong() ?: 0
            else -> timeline!!.contentLength
        }
    }

    /**
     * @return the current player seek time
     * */
    override fun getPlaybackPosition(): Long {
        // During an ad, returns the offset within that ad; for example, an ad starting at 60000
        // with the view at 75000 gives 15000. Otherwise the timeline maps the raw position to
        // content time, or the raw position is used when there is no timeline.
        return if (isCurrentStreamLoadedOnReceiverCastApp()) {
            getRemoteClient()?.approximateStreamPosition ?: 0L
        } else {
            val player = playerView ?: return 0
            val adData = getCurrentAdData() ?: return timeline?.getContentPlayheadPosition(player.currentPosition.toLong()) ?: player.currentPosition.toLong()
            player.currentPosition - adData.startTime
        }
    }

    /**
     * Ignores any cast session and always reads the local view.
     */
    override fun getPlayBackPositionExcludingAds(): Long {
        val player = playerView ?: return 0
        return timeline?.getContentPlayheadPosition(player.currentPosition.toLong()) ?: player.currentPosition.toLong()
    }

    /**
     * Returns ad data only when the timeline reports an ad at the raw position and both the pod
     * and the ad are found. Any missing step gives null.
     */
    override fun getCurrentAdData(): SsaiAdData? {
        playerView?.let { player ->
            val currentPosition = player.currentPosition.toLong()
            timeline?.let { timeline ->
                if (timeline.isPlayingAd(currentPosition)) {
                    timeline.getAdPodAt(currentPosition)?.let { adPod ->
                        adPod.getAdAt(currentPosition)?.let { ad ->
                            return SsaiAdData.createSsaiAdData(timeline, adPod, ad)
                        } ?: run {
                            return null
                        }
                    } ?: run {
                        return null
                    }
                }
            }
        }

        return null
    }

    /**
     * Builds one inner list per ad pod, holding the ads of its breaks in order. The result is
     * empty when there is no timeline or no pods.
     */
    override fun getAdDataList(): List<List<SsaiAdData>> {
        val adDataList = mutableListOf<List<SsaiAdData>>()
        timeline?.let { timeline ->
            timeline.adPods?.let { adPods ->
                adPods.forEach { adPod ->
                    val adPodDataList = mutableListOf<SsaiAdData>()
                    adPod.adBreakList.forEach { adBreak ->
                        adBreak.ads.forEach { ad ->
                            adPodDataList.add(SsaiAdData.createSsaiAdData(timeline, adPod, ad))
                        }
                    }

                    adDataList.add(adPodDataList)
                }
            }
        }

        return adDataList
    }

    /**
     * @return the buffered percentage of the current video
     * */
    override fun getBufferedPercentage(): Int {
        // Returns 0 when the view does not exist.
        val player = playerView ?: return 0
        return player.bufferPercentage
    }

    /**
     * Method used to mute or unmute video
     * @param mutePlayer true to mute the player, false to unmute it
     */
    override fun setMutePlayer(mutePlayer: Boolean) {
        // Mutes or unmutes by sending a volume of 0 or 100 on the player's bus. Nothing happens
        // when there is no view.
        playerView?.let { player ->
            player.eventEmitter.emit("setVolume", mapOf("volume" to if (mutePlayer) 0f else 100f))
        }
    }

    override fun playerViewClick(): Boolean {
        // Returns false when there is no view.
        return playerView?.performClick() ?: return false
    }

    override fun setPlayerViewTouchListener(onTouchListener: View.OnTouchListener) {
        playerView?.setOnTouchListener(onTouchListener)
    }

    /**
     * The callbacks are stored before the dialog opens so the audioTracksDialogOk event can find
     * them.
     */
    override fun showAudioLanguageDialog(callbacks: PlayerSettingsCallbacks) {
        playerView?.let { player ->
            pendingPlayerSettingsCallbacks = callbacks
            player.audioTracksController?.showAudioTracksDialog()
        }
    }

    /**
     * The callbacks are stored before the dialog opens so the captionsDialogOk event can find
     * them.
     */
    override fun showSubtitlesLanguageDialog(callbacks: PlayerSettingsCallbacks) {
        playerView?.let { player ->
            pendingPlayerSettingsCallbacks = callbacks
            player.closedCaptioningController?.showCaptionsDialog()
        }
    }

    /**
     * Records the padding only once until new params reset the flag, so repeated moves do not
     * overwrite the original value.
     */
    override fun findClosedCaptionMargin() {
        if (!isCCMovedToVisibleArea) {
            ccPaddingBottom = playerView?.closedCaptioningView?.paddingBottom ?: 0
            isCCMovedToVisibleArea = true
        }
    }

    override fun moveClosedCaptionToVisibleSpace(offset: Int) {
        // The offset replaces only the bottom padding, and postInvalidate schedules a redraw.
        playerView?.closedCaptioningView?.apply {
            setPadding(paddingLeft, paddingTop, paddingRight, offset)
        }?.postInvalidate()
    }

    override fun restoreClosedCaptionMargin() {
        // If findClosedCaptionMargin never ran, ccPaddingBottom is still 0 and the padding is
        // restored to 0.
        playerView?.closedCaptioningView?.apply {
            setPadding(paddingLeft, paddingTop, paddingRight, ccPaddingBottom)
        }
    }

    override fun isSubtitlesEnabled(): Boolean {
        return playerView?.closedCaptioningController?.isCaptioningEnabled ?: false
    }

    override fun showSubtitles(canShowSubtitles: Boolean) {
        playerView?.closedCaptioningController?.saveClosedCaptioningState(canShowSubtitles)
    }

    /**
     * With no ad config, the cache is set to null. A different ad config id rebuilds it, and the
     * same id keeps it. Without params, the existing cache is returned unchanged.
     */
    fun getHttpRequestConfig(): HttpRequestConfig? {
        playVideoParameters?.let { playVideoParameters ->
            if (playVideoParameters.adConfigId.isNullOrEmpty()) {
                httpRequestConfig = null
            } else if (!playVideoParameters.isSameAdConfigId(httpRequestConfig)) {
                httpRequestConfig = playVideoParameters.createHttpRequestConfig()
            }
        }

        return httpRequestConfig
    }

    /**
     * Needs the view to exist. Once created, the plugin is kept even if the view is later
     * replaced.
     */
    fun getPlugin(): SSAIComponent? {
        if (plugin == null) {
            playerView?.let { playerView ->
                plugin = SSAIComponent(MultiPlayerViewSettings.getApp().context, playerView)
                plugin?.addCompanionContainer(adFrame)
            }
        }

        return plugin
    }

    /**
     * Passing empty marker lists clears the ad markers that observers were showing.
     */
    private fun removeExistingAds() {
        timeline = null
        onAdMarkerListLoaded(listOf(), listOf())
    }

    private fun getCurrentVideoBrightcoveCaptionsData(): Map<CaptionsEntrySettings, Pair<Uri?, BrightcoveCaptionFormat?>?> {
        return playerView?.currentVideo.getBrightcoveCaptionsData(playerGroupCollectionSettings)
    }

    private fun getCurrentVideoBrightcoveAudioTrackData(): Map<AudioTrackEntrySettings, String?> {
        return playerView?.currentVideo.getBrightcoveAudioTrackData(playerGroupCollectionSettings)
    }

    private fun getCurrentVideoBrightcovePlaybackSpeedData(): Map<PlaybackSpeedEntrySettings, Float?> {
        return playerView?.currentVideo.getBrightcovePlaybackSpeedData(playerGroupCollectionSettings)
    }

    /**
     * A non-empty caption Uri is selected on the bus and captions are turned on. Uris outside the
     * brightcove scheme are first loaded through LoadCaptionsService. A missing entry or Uri.EMPTY
     * emits an empty map, which deselects the track and turns captions off.
     */
    private fun selectCaptionsEntrySettings(captionsEntrySettings: CaptionsEntrySettings?) {
        getCurrentVideoBrightcoveCaptionsData()[captionsEntrySettings]?.let { captionData ->
            if (captionData.first != Uri.EMPTY) {
                if (!captionData.first.toString().startsWith("brightcove://")) {
                    playerView?.closedCaptioningController?.loadCaptionsService?.let { loadCaptionsService ->
                        (loadCaptionsService as LoadCaptionsService).loadCaptions(captionData.first, captionData.second?.type())
                    }
                }

                // selecting text track and adding new ones
                playerView?.eventEmitter?.emit("selectClosedCaptionTrack", mapOf("captionFormat" to captionData.second, "captionUri" to captionData.first))

                showSubtitles(true)
                return
            }
        }

        // deselecting text track
        playerView?.eventEmitter?.emit("selectClosedCaptionTrack", mapOf())

        showSubtitles(false)
    }

    /**
     * A missing or empty track string emits an empty map, which deselects the audio track.
     */
    private fun selectAudioTrackEntrySettings(audioTrackEntrySettings: AudioTrackEntrySettings?) {
        getCurrentVideoBrightcoveAudioTrackData()[audioTrackEntrySettings]?.let { audioTrack ->
            if (audioTrack.isNotEmpty()) {
                // selecting audio track
                playerView?.eventEmitter?.emit("selectAudioTrack", mapOf("track" to audioTrack))

                return
            }
        }

        // deselecting audio track
        playerView?.eventEmitter?.emit("selectAudioTrack", mapOf())
    }

    /**
     * Speed is applied through the ExoPlayer playback parameters with pitch 1; a view without an
     * ExoPlayer display ignores it. For example, an entry of 1.5 gives PlaybackParameters(1.5, 1).
     * A null entry, an unknown entry, or a speed of 0 or below falls back to the default speed, or
     * 1x when none is set.
     */
    private fun selectPlaybackSpeedEntrySettings(playbackSpeedEntrySettings: PlaybackSpeedEntrySettings?) {
        val videoDisplay = playerView?.videoDisplay
        val player = if (videoDisplay is ExoPlayerVideoDisplayComponent) {
            videoDisplay.exoPlayer
        } else {
            null
        }

        if (
            playbackSpeedEntrySettings == null ||
            getCurrentVideoBrightcovePlaybackSpeedData()[playbackSpeedEntrySettings]?.let {
                if (it <= 0f) {
                    return@let false
                }

                // selecting playback speed
                player?.playbackParameters = PlaybackParameters(it, 1f)

                return@let true
            } != true
        ) {
            // setting default playback speed default
            player?.playbackParameters = PlaybackParameters(getDefaultSelectedPlaybackSpeed() ?: 1f, 1f)
        }
    }

    /**
     * Stores the per-call options in fields so the MediaInfo override below can use them when it
     * receives media info.
     */
    inner class CustomBrightcoveCastMediaManager(context: Context, eventEmitter: EventEmitter, mediaControllerConfig: MediaControllerConfig? = null) :
        BrightcoveCastMediaManager(context, eventEmitter, mediaControllerConfig) {
        private var applyOnCastSession = true
        private var seekTo: Long = 0L
        private var onPreLoadMediaInfo: ((MediaInfo) -> Unit)? = null

        fun loadMediaInfo(applyOnCastSession: Boolean = true, seekTo: Long = 0L, onPreLoadMediaInfo: ((MediaInfo) -> Unit)? = null) {
            this.applyOnCastSession = applyOnCastSession
            this.seekTo = seekTo
            this.onPreLoadMediaInfo = onPreLoadMediaInfo

            super.loadMediaInfo()
        }

        override fun loadMediaInfo(mediaInfo: MediaInfo) {
            onPlayerReady(true)
            currentMediaInfo = mediaInfo
            // && binds before ||. Media is loaded to the receiver when it is not already there and
            // applyOnCastSession is set, or when the receiver plays nothing. Otherwise
            // castView.castVideo handles it.
            if (!isCurrentStreamLoadedOnReceiverCastApp() && applyOnCastSession || !isPlayingAnyStreamOnReceiverApp()) {
                castView?.onCastStreamLoading()

                onPreLoadMediaInfo?.invoke(mediaInfo)

                // A seek of 0 or below loads from the start.
                if (seekTo <= 0L) {
                    super.loadMediaInfo(mediaInfo)
                } else {
                    super.loadMediaInfo(mediaInfo, seekTo)
                }
            } else {
                castView?.castVideo(applyOnCastSession, playVideoParameters)
            }

            // Reset so later loads that arrive without an explicit loadMediaInfo call apply to the
            // cast session.
            this.applyOnCastSession = true
        }
    }

    /**
     * Catalogs are created only when the emitter exists, which means after createPlayer has run.
     */
    private fun setPlayVideoParameters(playVideoParameters: BrightcovePlayVideoParams?) {
        playVideoParameters?.let { playVideoParams ->
            eventEmitter?.let { eventEmitter ->
                playVideoParams.createCatalog(eventEmitter)
                playVideoParams.createOfflineCatalog(eventEmitter)
            }
        }

        // The cast handler receives the same params, including null.
        brightcoveCastHandler?.playVideoParameters = playVideoParameters

        this.playVideoParameters = playVideoParameters
    }

    /**
     * Null when no cast handler is set or it is of another type.
     */
    private val brightcoveCastHandler: BrightcoveCastHandler?
        get() = castHandler as? BrightcoveCastHandler

    companion object {
        @JvmStatic
        fun newInstance(
            onTouchListener: View.OnTouchListener?,
            basePlayerSettings: BasePlayerSettings,
            playerCallbacksList: List<PlayerCallbacks>?,
            playerFragmentCallbacks: PlayerFragmentCallbacks?,
            analyticsPlayerEvents: List<AnalyticsPlayerEvents>?,
        ): BrightcovePlayerFragment {
            val fragment = BrightcovePlayerFragment()
            // Throws ClassCastException unless the settings are
            // uk.brinerix.multiplayerview.settings.PlayerSettings.
            fragment.playerSettings = basePlayerSettings as uk.brinerix.multiplayerview.settings.PlayerSettings
            // Each observer list is checked with contains before adding, so passing the same
            // observer twice registers it only once.
            playerCallbacksList?.forEach { callbacks ->
                if (!fragment.playerCallbacksObservers.contains(callbacks)) {
                    fragment.playerCallbacksObservers.add(callbacks)
                }
            }
            if (playerFragmentCallbacks != null && !fragment.playerFragmentObservers.contains(playerFragmentCallbacks)) {
                fragment.playerFragmentObservers.add(playerFragmentCallbacks)
            }
            analyticsPlayerEvents?.forEach { events ->
                if (!fragment.analyticsPlayerEventsObservers.contains(events)) {
                    fragment.analyticsPlayerEventsObservers.add(events)
                }
            }
            // Stored on the fragment as given, including null.
            fragment.onTouchListener = onTouchListener
            return fragment
        }
    }
}
