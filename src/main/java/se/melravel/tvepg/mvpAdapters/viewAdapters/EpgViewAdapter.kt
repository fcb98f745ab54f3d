package se.melravel.tvepg.mvpAdapters.viewAdapters

/**
 * The app's side of the guide's view: told when a channel has been added to or removed from the
 * favourites.
 */
class EpgViewAdapter(private val onFavouriteUpdated: (assetId: Long, isAddedToFavorite: Boolean) -> Unit) {

    fun updateFavourite(assetId: Long, isAddedToFavorite: Boolean) {
        onFavouriteUpdated(assetId, isAddedToFavorite)
    }
}
