/*
 * Callbacks the live-event player receives: video info, the latest event status (which may be
 * null) and asset details.
 */
package uk.brinerix.template.mvp.liveEvents.player

import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseView

interface LiveEventPlayerView : BaseView {
    fun onVideoInfo(videoInfo: VideoInfoResponse)
    fun onStatusUpdated(status: String?)
    fun onFetchAssetDetails(assetResponse: AssetResponse)
}
