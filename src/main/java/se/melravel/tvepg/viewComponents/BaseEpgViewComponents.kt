/*
 * Connects the guide screen's views to its view model and EPGManager. The constructor wires the
 * clicks, adds one tab per day, selects the tab of the selected date and subscribes to the view
 * model's guides. Each guide it publishes goes through show, which sets the preview, rebuilds the
 * genre row, switches between the grid and the empty view, hands the date and data to the grid,
 * and updates the favourite icon. Tab and genre clicks go back to the view model, which publishes
 * the next guide. onDetach ends the subscription and detaches the view model and the grid.
 */
package se.melravel.tvepg.viewComponents

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.doOnLayout
import androidx.databinding.ViewDataBinding

import com.google.android.material.tabs.TabLayout

import io.reactivex.disposables.Disposable

import se.melravel.tvepg.R
import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.epgMobileViews.EPGMobileViews
import se.melravel.tvepg.epgTabletViews.EPGTabletViews
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.epgUtils.DateUtils
import se.melravel.tvepg.epgUtils.widget.DaysTabLayout
import se.melravel.tvepg.interfaces.EPGTablet
import se.melravel.tvepg.model.EPGProvider
import se.melravel.tvepg.model.Genre
import se.melravel.tvepg.model.Layout
import se.melravel.tvepg.viewmodel.EPGMainViewModel

import uk.brinerix.multiplayerview.MultiPlayerView

/**
 * The guide's screen: the preview at the top, a tab per day, the genres, the favourite icon of the
 * selected channel, and the grid (EPGTabletViews on a tablet, EPGMobileViews on a phone) or, when
 * the day has no programme, the empty state. Each guide the view model publishes is shown here.
 */
abstract class BaseEpgViewComponents(
    final override val binding: ViewDataBinding,
    final override val playerView: MultiPlayerView,
    final override val playerLoadingPb: ProgressBar,
    final override val imageSpaceReserver: ImageView,
    final override val settingsBt: TextView,
    final override val expandPlayerTv: TextView,
    final override val castRootLayout: FrameLayout,
    final override val castState: TextView,
    final override val castImage: ImageView,
    final override val genres: LinearLayout,
    final override val btnFavoriteIcon: TextView,
    private val daysTabs: DaysTabLayout,
    private val emptyView: View,
    private val grid: View
) : EpgViewComponents {

    /**
     * Each instance creates its own view model.
     */
    final override val epgViewModel = EPGMainViewModel()

    private val disposable: Disposable

    val isTabletGrid: Boolean get() = grid is EPGTabletViews

    /**
     * The expanded row's player when the grid expands into a video, else the one at the top.
     */
    val previewPlayerView: MultiPlayerView?
        get() = if (grid is EPGTabletViews && epgViewModel.epgProvider.layout.expandPreviewType == Layout.ExpandPreview.VIDEO)
            /**
             * A tablet grid whose layout expands into a video uses the grid's player. Every other
             * case uses the player at the top.
             */
            grid.playerView else playerView

    init {
        settingsBt.setOnClickListener { EPGManager.onSettingsClicked() }
        expandPlayerTv.setOnClickListener { EPGManager.onExpandPlayerClicked() }
        btnFavoriteIcon.setOnClickListener { EPGManager.onFavouriteIconClicked() }
        // Only these two grid types get the click listener; any other view gets none.
        when (grid) {
            is EPGTabletViews -> grid.setEPGClickListener(EPGManager.gridListener)
            is EPGMobileViews -> grid.setEPGClickListener(EPGManager.gridListener)
        }

        val days = epgViewModel.days
        days.forEach { day ->
            daysTabs.addTab(daysTabs.newTab().setText(DateUtils.getFormattedDate(daysTabs.context, day)))
        }
        // The tab is selected before the listener is added, so this first selection does not load
        // a day. If the selected date is not among the days, indexOf gives -1 and no tab is
        // selected.
        daysTabs.getTabAt(days.indexOf(epgViewModel.selectedDate))?.select()
        daysTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs were added in the same order as days, so a tab's position is its day's
                // index.
                val day = days[tab.position]
                epgViewModel.loadEpg(day)
                EPGManager.onDateClicked(day)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Kept so that onDetach can stop the updates.
        disposable = epgViewModel.epgProviderObservable.subscribe { show(it) }
    }

    override fun setFavouritesStr(favouriteStr: String) {
        btnFavoriteIcon.text = favouriteStr
    }

    private fun show(epgProvider: EPGProvider) {
        val layout = epgProvider.layout
        // The top player shows only for "video", in any case; "image" or an empty value hides it.
        playerView.visibility = if (layout.showPreview.equals("video", ignoreCase = true)) View.VISIBLE else View.GONE
        showGenres(epgProvider)

        // Exactly one of the empty view and the grid is visible.
        emptyView.visibility = if (epgProvider.isEmpty) View.VISIBLE else View.GONE
        grid.visibility = if (epgProvider.isEmpty) View.GONE else View.VISIBLE
        val date = epgViewModel.selectedDate
        when (grid) {
            is EPGTabletViews -> {
                grid.onDetach()
                // The tablet grid is detached and given its date before it gets the new data.
                grid.setCurrentDateTime(date)
                grid.setEPGData(epgProvider)
            }
            is EPGMobileViews -> {
                grid.setCurrentDateTime(date)
                grid.setEPGData(epgProvider)
            }
        }
        // Waits until the grid has been laid out before sizing it. The constants fit two hours of
        // half-hour slots across, which is four slots, and five channels down.
        grid.doOnLayout {
            (grid as? EPGTablet)?.setNumHoursWithTimeSlot(
                Constants.EPG_NUM_HOURS, Constants.EPG_TIME_SLOT_DURATION, Constants.EPG_NUM_CHANNELS
            )
        }

        // EPGManager hears of the guide only after the grid has its data.
        EPGManager.onGuideShown(epgProvider)
        refreshFavouriteIcon()
    }

    private fun showGenres(epgProvider: EPGProvider) {
        // The row is rebuilt from scratch for every guide.
        genres.removeAllViews()
        val all = epgProvider.genres
        genres.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        // With no genres the row stays hidden, and no "All channels" item is added.
        if (all.isEmpty()) return
        (listOf<Genre?>(null) + all).forEach { genre ->
            val item = TextView(genres.context)
            // The padding is four times the margin; for example, a 2-pixel margin gives 8 pixels
            // on each side.
            val padding = genres.resources.getDimensionPixelSize(R.dimen.channel_event_left_margin) * 4
            item.setPadding(padding, padding, padding, padding)
            item.setBackgroundResource(R.drawable.epg_channel_event_background)
            item.text = genre?.name ?: Constants.ALL_CHANNELS
            // The "All channels" item, whose genre is null, is selected while no genre is chosen.
            // Other items match by genre id.
            item.isSelected = genre == epgViewModel.selectedGenre
            item.setOnClickListener {
                // The view model gets any choice, including null for all channels. EPGManager
                // hears only of a real genre.
                epgViewModel.selectGenre(genre)
                genre?.let { EPGManager.onGenreClicked(it) }
            }
            genres.addView(item)
        }
    }

    /**
     * The favourite icon tells whether the selected channel is a favourite; it shows while
     * favourites are on.
     */
    fun refreshFavouriteIcon() {
        btnFavoriteIcon.visibility =
            if (EPGManager.getAppGlobalSettings().isChannelFavouritesActive()()) View.VISIBLE else View.GONE
        // With no selected channel, only the icon's visibility is updated and its text stays as it
        // was.
        val channel = epgViewModel.selectedChannel ?: return
        // Reads favourites from the presenter's ids rather than from the channel's own flag.
        val isFavourite = EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channel.id)
        setFavouritesStr(if (isFavourite) Constants.FAVOURITES_FULL else Constants.FAVOURITES_EMTPY)
    }

    fun onFavouriteUpdated(assetId: Long, isFavourite: Boolean) {
        // Changes the provider's channels in place, so later binds see the new state. The tablet
        // grid is told as well.
        epgViewModel.epgProvider.channelList.filter { it.content.id == assetId }.forEach { it.isFavorite = isFavourite }
        (grid as? EPGTabletViews)?.onFavoritesUpdate(assetId, isFavourite)
        // The icon changes only when the updated channel is the selected one.
        if (epgViewModel.selectedChannel?.id == assetId) {
            setFavouritesStr(if (isFavourite) Constants.FAVOURITES_FULL else Constants.FAVOURITES_EMTPY)
        }
    }

    /**
     * Only a tablet grid gets pause and resume.
     */
    fun onPause() {
        (grid as? EPGTabletViews)?.onPause()
    }

    fun onResume() {
        (grid as? EPGTabletViews)?.onResume()
    }

    fun onDetach() {
        // The subscription ends first, so no guide is shown after detaching.
        disposable.dispose()
        epgViewModel.onDetach()
        when (grid) {
            is EPGTabletViews -> grid.onDetach()
            is EPGMobileViews -> grid.onDetach()
        }
    }
}
