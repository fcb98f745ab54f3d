/*
 * The view contract driven by AutoPlayPresenter. displayContent gets blocks or null, and
 * onVideoInfo gets fetched or empty info. Loading and error calls come from BaseView.
 */
package uk.brinerix.template.mvp.autoPlay

import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseView

interface AutoPlayView : BaseView {
    fun displayContent(isVerticalSingleBlockConfigLayout: Boolean, contentBlocks: List<Blocks>?)
    fun displayNoContent()
    fun onVideoInfo(videoInfoResponse: VideoInfoResponse)
}
