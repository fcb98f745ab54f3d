/*
 * Exposes the cast handler's current media info and remote media client on CastView; reads give
 * null and writes are ignored when castHandler is null.
 */
package uk.brinerix.multiplayerview.utils.extensions

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.CastHandler
import uk.brinerix.multiplayerview.videoFeaturesViews.CastView

var CastView.currentMediaInfo: MediaInfo?
    get() = castHandler?.currentMediaInfo
    set(value) {
        castHandler?.currentMediaInfo = value
    }

val CastView.remoteMediaClient: RemoteMediaClient?
    get() = castHandler?.getRemoteMediaClient()
