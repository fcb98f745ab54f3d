/*
 * Defines the operations a player fragment exposes: playback control, position, ad and buffering
 * queries, track and subtitle selection, and closed-caption layout. BasePlayerFragment implements
 * only the group settings, the cast-session check and seek tracking, so its concrete subclasses
 * must supply the rest.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player

import android.view.View
import androidx.fragment.app.FragmentActivity
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.SsaiAdData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerSettingsCallbacks

/**
 * This interface is the handler interface for children of [BasePlayerFragment] with this it knows how to:
 *  - Initialize the player.
 *  - Listen for the player callbacks.
 *  - Trigger all the player callbacks.
 *  - Destroy the player.
 */

interface PlayerHandler {

    /**
     * Parameters of the video in play; playVideo takes an explicit PlayVideoParams as one of its
     * overloads.
     */
    var playVideoParams: PlayVideoParams?

    val playerGroupCollectionSettings: PlayerGroupCollectionSettings

    fun getVideoDuration(): Long

    fun getPlaybackPosition(): Long

    fun getPlayBackPositionExcludingAds(): Long

    fun getCurrentAdData(): SsaiAdData?

    fun getBufferedPercentage(): Int

    /**
     * A list of lists of ad data, unlike getCurrentAdData, which returns at most one entry.
     */
    fun getAdDataList(): List<List<SsaiAdData>>

    fun isBuffering(): Boolean

    fun isPaused(): Boolean

    fun isPlaying(): Boolean

    val isLiveStream: Boolean

    fun isCastSessionAvailable(): Boolean

    val hasAudioTracks: Boolean

    val hasSubtitles: Boolean

    fun isSubtitlesEnabled(): Boolean

    val hasPlaybackSpeed: Boolean

    val hasVideoQuality: Boolean

    /**
     * BasePlayerFragment answers true for 500 ms after a recorded seek.
     */
    fun isSeekingTo(): Boolean

    fun findClosedCaptionMargin()

    fun moveClosedCaptionToVisibleSpace(marginBottom: Int)

    fun restoreClosedCaptionMargin()

    fun createPlayer()

    /**
     * The applyOnCastSession flag here and on the playback calls below states whether the action
     * should also apply to a cast session.
     */
    fun destroyPlayer(applyOnCastSession: Boolean)

    fun playerViewClick(): Boolean

    fun pausePlayer(applyOnCastSession: Boolean)

    fun resumePlayer(applyOnCastSession: Boolean)

    fun playVideo(applyOnCastSession: Boolean)

    /**
     * The overloads differ in how the source is given: a URL with an optional extension and a
     * start position, optionally with an offline key, or a PlayVideoParams.
     */
    fun playVideo(applyOnCastSession: Boolean, videoUrl: String, videoExtension: String?, seekTo: Long)

    fun playVideo(applyOnCastSession: Boolean, videoUrl: String, videoExtension: String?, seekTo: Long, offlineKey: ByteArray)

    fun playVideo(applyOnCastSession: Boolean, playVideoParams: PlayVideoParams?)

    fun seekTo(seekTo: Long)

    /**
     * BasePlayerFragment calls this on each resume with its stored onTouchListener.
     */
    fun setPlayerViewTouchListener(onTouchListener: View.OnTouchListener)

    fun setControlsAvailable(controllerAvailable: Boolean)

    fun setMutePlayer(mutePlayer: Boolean)

    fun showSubtitles(canShowSubtitles: Boolean)

    fun selectSubtitleTrack(activity: FragmentActivity?, format: VideoSettings?)

    fun selectAudioTrack(activity: FragmentActivity?, format: VideoSettings?)

    fun selectVideoTrack(activity: FragmentActivity?, format: VideoSettings?)

    fun showSubtitlesLanguageDialog(callbacks: PlayerSettingsCallbacks)

    fun showAudioLanguageDialog(callbacks: PlayerSettingsCallbacks)

    fun resizePlayer(width: Int, height: Int)
}
