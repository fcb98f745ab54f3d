package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import com.brightcove.player.event.Event
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Hands each change of the cast receiver's player (its status or its media's metadata) to the
 * cast handler, as its player status event.
 */
class OnMetadataUpdatedCallback(
    private val castHandler: BrightcoveCastHandler
) : RemoteMediaClient.Callback() {

    override fun onStatusUpdated() {
        notifyPlayerStatusChanged()
    }

    override fun onMetadataUpdated() {
        notifyPlayerStatusChanged()
    }

    private fun notifyPlayerStatusChanged() {
        castHandler.processEvent(Event(BrightcoveCastHandler.ON_CAST_PLAYER_STATUS_CHANGED, emptyMap()))
    }
}
