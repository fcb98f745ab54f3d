/*
 * Defines what a cast handler must offer for playlist items: access to the Google Cast context,
 * session and remote media client, commands to cast, pause, resume or end playback, and queries on
 * loading and playing state.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.CastView
import uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler.VideoFeatureHandler

/**
 * Binds the generic feature handler to playlists of PlaylistItemData, so implementers work with
 * whole playlists and single items of that type.
 */
interface CastHandler : VideoFeatureHandler<PlaylistData<PlaylistItemData>, PlaylistItemData> {
    /**
     * These Cast accessors have nullable return types, so callers must handle a null result.
     */
    fun getCurrentCastSession(): CastSession?
    var currentMediaInfo: MediaInfo?
    fun isCastSessionAvailable(): Boolean
    fun showExpandedController()
    fun getCastContext(): CastContext?
    fun getSessionManager(): SessionManager?
    fun getRemoteMediaInfo(): MediaInfo?
    fun getRemoteMediaClient(): RemoteMediaClient?
    fun hideCast(hideCastIcon: Boolean)
    fun castVideo(applyOnCastSession: Boolean)
    /**
     * This overload also takes optional playback parameters, and null means none are passed.
     */
    fun castVideo(applyOnCastSession: Boolean, playVideoParams: PlayVideoParams?)
    fun isLoadingAnyStream(): Boolean
    fun isPlayingAnyStream(): Boolean
    fun isPlayingCast(): Boolean
    fun isCurrentStreamPlaying(): Boolean
    fun isCurrentStreamLoaded(): Boolean
    var castView: CastView
    fun onCastError()
    fun pauseCast()
    fun resumeCast()
    fun endCastSession()
}
