package uk.brinerix.template.mvp.liveplayer.players

import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.mvp.livetv.LiveTvView

/**
 * MVP View for Live TV
 */
interface LivePlayerView :
    LiveTvView {
    /**
     * Update favourites list
     * @param favourites
     */
    fun updateFavourites(favourites: List<AccountInfoResponse.Favourites>?)

    /**
     * Update a favourite
     * @param assetId id
     * @param wasSuccessful whether the update succeeded
     */
    fun updateFavourite(assetId: Int, wasSuccessful: Boolean)

}
