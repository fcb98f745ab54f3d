package uk.brinerix.template.mvp.details

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.models.dto.Contents

/**
 * A details screen as [DetailsUtils] sees it when it sets up the screen's button lists: the view
 * that downloads and plays, the asset's type and episodes, and its favourite state.
 */
interface DetailsUtilsView {
    val videoFeaturesView: VideoFeaturesView?
    var assetType: String?
    var episodesToPlay: List<Contents>
    var isFavourite: Boolean

    /**
     * Called once the buttons' adapter is set on its list.
     */
    fun onFullAdapterSet()
}
