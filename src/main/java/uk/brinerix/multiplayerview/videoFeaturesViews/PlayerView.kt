package uk.brinerix.multiplayerview.videoFeaturesViews

import java.util.ArrayList

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks

/**
 * Every callback below has an empty default body, so implementers override only the events they
 * handle.
 */
interface PlayerView : PlayerCallbacks, VideoFeatureView {

    /**
     * Stays null until assigned, and calls made through it before then are skipped silently.
     */
    var multiPlayerView: MultiPlayerView?
    var playerSettings: PlayerSettings?

    /**
     *
     * Setups the view to play the video with the params passed.
     * @param videoParams [VideoParams]
     */

    fun playVideo(videoParams: VideoParams?) {
        // Nothing plays while multiPlayerView is unset, and no error is raised. A null videoParams
        // still reaches playVideo, with null videoData.
        this.multiPlayerView?.playVideo(playVideoParams = PlayVideoParams.createPlayVideoParams(videoData = videoParams?.videoData))
    }

    /**
     *
     * It setups the view passing anything needed.
     * @param playerSettings [PlayerSettings]
     */

    fun setupPlayerView(playerSettings: PlayerSettings?) {
        // A null argument keeps the settings already stored rather than clearing them, so this
        // can't be used to reset playerSettings to null.
        playerSettings?.let {
            this.playerSettings = it
        }
    }

    /**
     *
     * Method called when the MultiPlayerView is ready to play
     *
     * @param playOnReady [Boolean]
     *
     * Determines whether or not the video should start playing immediately
     * when it is ready.
     *
     */

    override fun onPlayerReady(playOnReady: Boolean) {}

    /**
     * Updates the options for the player.
     *
     * @param subtitlesOptions The options for the subtitles, can be empty.
     * @param audioOptions The options for the audio track, can be empty.
     * @param videoOptions The options for the video track, can be empty.
     */

    override fun updateOptions(
        subtitlesOptions: ArrayList<VideoSettings>?,
        audioOptions: ArrayList<VideoSettings>?,
        videoOptions: ArrayList<VideoSettings>?
    ) {
    }

    /**
     *
     * Called when the [MultiPlayerView] is initialized and can be accessed.
     *
     */

    override fun onPlayerInitialized() {}

    /**
     *
     * Called when the player is buffering.
     *
     */
    override fun onBuffering() {}

    /**
     *
     * Called when the user starts listening to network changes.
     *
     */

    override fun addNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {}
    /**
     * The default body does nothing, like addNetworkConnectionListener; override both together so
     * removal matches registration.
     */
    override fun removeNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {}

    override fun onVideoEnded() {}

    override fun onServerStoppedStreamingError(message: String?) {}

    override fun onAdMarkerListLoaded(
        adMarkerTimeList: List<Long>,
        adMarkerPercentageList: List<Int>
    ) {
    }

    override fun onAdBreakStarted() {}

    override fun onAdBreakEnded() {}

    override fun onPlayerError(errorCode: String?) {}

}
