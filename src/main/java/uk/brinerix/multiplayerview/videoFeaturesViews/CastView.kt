/*
 * Lets a view take on casting by handing every cast query and action to the CastHandler it holds.
 * When castHandler is null, each status query returns false and each action does nothing.
 * setupCastView stores new settings only when they are non-null, but it always replaces
 * mediaRouteButton. The cast session and stream events have empty defaults for implementers to
 * override.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.CastSettings
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.CastHandler

interface CastView : VideoFeatureView {

    var castHandler: CastHandler?
    var castSettings: CastSettings
    var mediaRouteButton: View?

    fun onCastViewCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        castHandler?.onCreateOptionsMenu(menu)
    }

    fun setupCastView(castSettings: CastSettings? = null){
        // Passing null explicitly selects the two-argument overload rather than recursing into
        // this one, and it clears mediaRouteButton.
        setupCastView(castSettings, null)
    }
    fun setupCastView(castSettings: CastSettings?, mediaRouteButton: View? = null){
        // A null argument keeps the current castSettings instead of clearing it.
        castSettings?.run {
            this@CastView.castSettings = this
        }
        this.mediaRouteButton = mediaRouteButton
    }

    fun castVideo(playVideoParams: PlayVideoParams?){
        // Always applies to the cast session; the flag must be given by position because its
        // default comes before playVideoParams.
        castVideo(true, playVideoParams)
    }
    fun castVideo(applyOnCastSession: Boolean = true){
        castHandler?.castVideo(applyOnCastSession)
    }
    fun castVideo(applyOnCastSession: Boolean = true, playVideoParams: PlayVideoParams?){
        castHandler?.castVideo(applyOnCastSession, playVideoParams)
    }

    fun isCurrentStreamPlaying(): Boolean { return castHandler?.isCurrentStreamPlaying() ?: false }
    fun isCurrentStreamLoaded(): Boolean { return castHandler?.isCurrentStreamLoaded() ?: false }
    fun isPlayingAnyStream(): Boolean { return castHandler?.isPlayingAnyStream() ?: false }
    fun isCastSessionAvailable(): Boolean { return castHandler?.isCastSessionAvailable() ?: false }
    fun hideCastIcon(showCast: Boolean){ castHandler?.hideCast(showCast) }
    fun showExpandedController() { castHandler?.showExpandedController() }

    override fun removeNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener){
        castHandler?.removeNetworkConnectionListener(networkConnectionListener)
    }
    override fun addNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener){
        castHandler?.addNetworkConnectionListener(networkConnectionListener)
    }

    fun onCastSessionStarted(){}
    fun onCastSessionEnded(){}
    fun onCastStreamLoading(){}
    fun onCastStreamLoaded(){}
    fun onCastError(){}
    fun showTapToCast(){}
}
