package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import android.content.Context
import android.view.View

import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.dynamite.DynamiteModule

import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.videoFeaturesViews.CastView
import uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler.BaseVideoFeatureHandler

/**
 * Handler class for handling Google Cast (Chromecast) sessions, state changes, and media playback.
 * Implements [CastHandler] and listens for cast state changes.
 *
 * @constructor Initializes a [BaseCastHandler] instance with a given [CastView].
 */
abstract class BaseCastHandler(
    override var castView: CastView
) : BaseVideoFeatureHandler(castView), CastHandler, CastStateListener {

    /** Stores the last used [MediaInfo] for playback. */
    override var currentMediaInfo: MediaInfo? = null

    /**
     * Runs in the base constructor, so subclass overrides of onCastStateChanged run before
     * subclass properties are initialised. The current state is applied before the listener is
     * added so the button is right from the start. With no cast context, the button visibility is
     * left untouched and no listener is added.
     */
    init {
        // Initialize cast state and register listener for state changes.
        getCastContext()?.let {
            // Initialize the button's visibility based on the current state
            onCastStateChanged(it.castState)
            // Add the listener to detect future changes
            it.addCastStateListener(this)
        }
    }

    /**
     * Retrieves the [CastContext] for managing cast sessions.
     *
     * @return The shared [CastContext] instance or null if context is unavailable.
     */
    final override fun getCastContext(): CastContext? = context?.let { CastContext.getSharedInstance(it) }

    /**
     * Retrieves the [SessionManager] for handling cast sessions.
     *
     * @return The [SessionManager] or null if no cast context is available.
     */
    override fun getSessionManager(): SessionManager? = getCastContext()?.sessionManager

    /**
     * Retrieves the active [CastSession] if available.
     *
     * @return The current [CastSession] or null if not in a session.
     */
    override fun getCurrentCastSession(): CastSession? = getSessionManager()?.currentCastSession

    /**
     * Gets the [RemoteMediaClient] for the active cast session.
     *
     * @return The [RemoteMediaClient] or null if not in a session.
     */
    override fun getRemoteMediaClient(): RemoteMediaClient? = getCurrentCastSession()?.remoteMediaClient

    /**
     * Retrieves the [MediaInfo] for the media currently being cast.
     *
     * @return The [MediaInfo] of the remote media or null if unavailable.
     */
    override fun getRemoteMediaInfo(): MediaInfo? = getRemoteMediaClient()?.mediaInfo

    /**
     * Checks if any stream is currently playing on the cast session.
     *
     * @return True if a stream is playing; otherwise, false.
     */
    override fun isPlayingAnyStream(): Boolean = getRemoteMediaClient()?.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING

    /**
     * Checks if any stream is currently loading on the cast session.
     *
     * @return True if a stream is loading; otherwise, false.
     */
    override fun isLoadingAnyStream(): Boolean = getRemoteMediaClient()?.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_LOADING

    /**
     * Checks if the current stream is loaded and playing.
     *
     * @return True if the current stream is loaded and playing; otherwise, false.
     */
    override fun isCurrentStreamPlaying(): Boolean = isCurrentStreamLoaded() && isPlayingAnyStream()

    /**
     * Checks if the current stream's media information matches the remote media info.
     *
     * @return True if the current and remote media titles match; otherwise, false.
     */
    override fun isCurrentStreamLoaded(): Boolean = compareMediaInfoContentId(currentMediaInfo, getRemoteMediaInfo())

    /**
     * Updates the visibility of the MediaRouteButton based on the cast state.
     *
     * @param state The current [CastState].
     */
    override fun onCastStateChanged(state: Int) {
        // Hide the button if no device is available, otherwise show it
        getMediaRouteButton()?.visibility = if (state == CastState.NO_DEVICES_AVAILABLE) View.GONE else View.VISIBLE
    }

    /**
     * Compares two [MediaInfo] objects based on their title values.
     *
     * @param mediaInfo1 The first [MediaInfo] to compare.
     * @param mediaInfo2 The second [MediaInfo] to compare.
     * @return True if the titles match; false if they differ or the second has no title.
     */
    fun compareMediaInfoContentId(mediaInfo1: MediaInfo?, mediaInfo2: MediaInfo?): Boolean {
        // A null mediaInfo or null metadata yields a null title rather than a lookup.
        val title1 = mediaInfo1?.metadata?.getString(MediaMetadata.KEY_TITLE)
        // A missing second title never matches, even when the first is missing too
        val title2 = mediaInfo2?.metadata?.getString(MediaMetadata.KEY_TITLE) ?: false
        // True only when both titles are present and equal. For example, "A" against "A" is true,
        // and null against a missing second title is false because false never equals a string or
        // null.
        return title1 == title2
    }

    /**
     * Ends the current cast session if one exists.
     */
    override fun endCastSession(){
        // Passing true also stops playback on the receiver rather than only disconnecting the
        // sender.
        getSessionManager()?.endCurrentSession(true)
    }

    /**
     * Returns the cast view's media route button if available.
     *
     * @return The [MediaRouteButton] instance, or null if it is not of that type.
     */
    fun getMediaRouteButton():MediaRouteButton?{
        // The safe cast yields null when the view holds some other type, so visibility updates are
        // skipped instead of throwing.
        return castView.mediaRouteButton as? MediaRouteButton?
    }

    override fun onCastError() {
        // Error reporting is delegated entirely to the view.
        castView.onCastError()
    }

    /**
     * Resumes playback of the current cast session if paused.
     */
    override fun resumeCast(){
        // Does nothing when there is no session or no remote media client.
        getCurrentCastSession()?.remoteMediaClient?.play()
    }

    /**
     * Pauses playback of the current cast session.
     */
    override fun pauseCast(){
        // Does nothing when there is no session or no remote media client.
        getCurrentCastSession()?.remoteMediaClient?.pause()
    }

    /**
     * Checks if the current cast session is actively playing media.
     *
     * @return True if currently playing in the cast session; otherwise, false.
     */
    override fun isPlayingCast(): Boolean = if (isCurrentStreamLoaded()) isCurrentStreamPlaying() else false

    companion object {
        /**
         * Creates an appropriate [CastHandler] based on the player type and availability of Google Play services.
         *
         * @param castView The [CastView] instance for the cast handler.
         * @param context The context used to verify Google Play service availability.
         * @return A [CastHandler] instance or null if casting is unavailable.
         */
        fun createCastHandler(castView: CastView, context: Context?): CastHandler? {
            // All four checks must pass, so casting needs both the per-view and global settings
            // enabled. Evaluation stops at the first false, so Play services are checked before
            // the cast context is touched.
            return if (castView.castSettings.isCastEnabled &&
                MultiPlayerViewSettings.castSettings.isCastEnabled &&
                isGooglePlayServiceAvailable(context) &&
                isGooglePlayVersionValid(context)) {
                // The when is used as a value, so a new PlayerType needs its own branch here.
                when (MultiPlayerViewSettings.playerSettings.currentPlayerType) {
                    PlayerSettings.PlayerType.EXOPLAYER -> ExoplayerCastHandler(castView)
                    PlayerSettings.PlayerType.BRIGHTCOVE -> BrightcoveCastHandler(castView)
                }
            } else {
                null
            }
        }

        /**
         * Verifies if the Google Play version is valid for casting.
         *
         * @param context The context used to obtain the cast context.
         * @return True if the Google Play version is valid; otherwise, false.
         */
        private fun isGooglePlayVersionValid(context: Context?): Boolean {
            return if (context!=null){
                try {
                    // Only a cast module loading failure is treated as invalid; any other
                    // exception from this call propagates to the caller.
                    CastContext.getSharedInstance(context)
                    true
                } catch (e: DynamiteModule.LoadingException) {
                    false
                }
            }else{
                // A null context is treated as a valid version, so only the other checks decide.
                true
            }
        }

        /**
         * Checks if Google Play services are available.
         *
         * @param context The context used to check service availability.
         * @return True if Google Play services are available; otherwise, false.
         */
        private fun isGooglePlayServiceAvailable(context: Context?): Boolean {
            // Any result other than SUCCESS disables casting, including services that are present
            // but need an update.
            return context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }
}
