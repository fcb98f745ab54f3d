/*
 * Adapts BaseCastHandler so that cast commands are ignored: the overridden cast, hide and
 * expanded-controller methods are empty, and the session check always returns false.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.CastView

class ExoplayerCastHandler(
    castView: CastView,
) : BaseCastHandler(castView) {
    override fun castVideo(applyOnCastSession: Boolean) {}

    override fun castVideo(applyOnCastSession: Boolean, playVideoParams: PlayVideoParams?) {}

    override fun hideCast(hideCastIcon: Boolean) {}

    override fun isCastSessionAvailable(): Boolean {
        return false
    }

    override fun showExpandedController() {}
}
