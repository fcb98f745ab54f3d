package uk.brinerix.template.mvp.details

import uk.brinerix.template.mvp.base.BaseView

/**
 * Details view with favourite callbacks: three report an add or remove outcome, updateFavourite
 * sets one asset's state.
 */
interface BaseDetailsView: BaseView {

    /**
     * Called after the asset was added to favourites
     */
    fun onFavouriteAdd()

    /**
     * Called after the asset was removed from favourites
     */
    fun onFavouriteRemoved()

    /**
     * Called when adding or removing a favourite failed
     */
    fun onFavouriteFailed()

    /**
     * Updates the favourite state of an asset
     *
     * @param assetId Asset ID
     * @param isFavourite Whether the asset is a favourite or not
     */
    fun updateFavourite(assetId: Int, isFavourite: Boolean)
}
