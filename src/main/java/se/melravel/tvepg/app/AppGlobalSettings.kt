package se.melravel.tvepg.app

import androidx.recyclerview.widget.RecyclerView

/**
 * What the app tells the guide about itself: whether it runs on a tablet, the spacing of the
 * guide's horizontal lists, and whether channel favourites are on (off unless the app says so).
 * Each is asked again whenever the guide needs it.
 */
class AppGlobalSettings(
    val isTablet: () -> Boolean,
    val itemDecoration: () -> RecyclerView.ItemDecoration,
    private val channelFavouritesActive: () -> Boolean = { false }
) {
    fun isChannelFavouritesActive(): () -> Boolean = channelFavouritesActive
}
