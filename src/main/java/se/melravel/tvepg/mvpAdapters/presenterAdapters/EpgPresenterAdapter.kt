package se.melravel.tvepg.mvpAdapters.presenterAdapters

import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.mvpAdapters.viewAdapters.EpgViewAdapter

/**
 * The app's side of the guide's presenter: the favourite channels and how one is toggled. The
 * guide tells epgViewAdapter of each change it makes.
 */
abstract class EpgPresenterAdapter(val epgViewAdapter: EpgViewAdapter) {

    abstract fun getFavouritesIDs(): List<Long>

    /**
     * Adds the channel to the favourites or removes it, and tells onChangeFavourites whether it is
     * a favourite now.
     */
    abstract fun toggleFavorites(assetId: Long, onChangeFavourites: (isFavourite: Boolean) -> Unit)

    /**
     * A reminder is set while its id is in the reminders handed to EPGManager.init.
     */
    open fun isReminderSet(reminderId: Long): Boolean {
        return EPGManager.getRemindersList()?.contains(reminderId) == true
    }
}
