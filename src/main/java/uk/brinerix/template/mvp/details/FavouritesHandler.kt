package uk.brinerix.template.mvp.details

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.models.dto.Contents

/**
 * The screen that holds an asset's favourite state, and the asset's type and episodes, for the
 * details templates and their button lists.
 */
interface FavouritesHandler {
    val videoFeaturesView: VideoFeaturesView?
    var assetType: String?
    var episodesToPlay: List<Contents>?

    fun isFavourite(): Boolean

    /**
     * True while adding or removing the favourite is under way.
     */
    fun isFavouriteProcessing(): Boolean

    fun onFullAdapterSet()
}
