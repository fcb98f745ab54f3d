/*
 * Turns a season playlist into a list of season rows, each showing the season name and marked
 * selected when it holds the current episode. The shared state is currentEpisode. Its setter asks
 * the base adapter to redraw the affected season rows, and each holder reads it both to set its
 * selected state and to decide whether a click reaches the listener. The constructor's viewType
 * fixes a single layout for every row, and onCreateViewHolder maps that int back through
 * ViewType.getValueOf to choose the binding. Row data comes from playlistData, which the base
 * adapter holds.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.databinding.ListItemSeasonPopupSeasonsDetailsIBinding
import uk.brinerix.template.databinding.ListItemSeasonViewAllSeasonsDetailsIBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

class SeasonsAdapterI(
    playlist: Playlist,
    videoFeaturesView: VideoFeaturesView,
    detailsAccessibilityIDs: DetailsAccessibilityIDs?,
    currentEpisode: Contents?,
    val viewType: ViewType,
    val listener: SeasonsAdapter.OnSeasonItemClickListener,
) : AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, SeasonsAdapterI.ViewHolder>(
    playlist, videoFeaturesView, false) {

    // Only episodes are kept as the current episode
    var currentEpisode: Contents? =
        if (currentEpisode?.isEpisode == true) currentEpisode else null
        set(value) {
            // The old season is notified before the assignment and the new season after it, so
            // both rows rebind with their new selection state. If neither the old nor the new
            // value is an episode, the assignment is skipped; a non-episode can still replace an
            // episode.
            if (field?.isEpisode == true || value?.isEpisode == true) {
                notifySeasonOfCurrentEpisode()
                field = value
                notifySeasonOfCurrentEpisode()
            }
        }

    val currentEpisodePosition: Int
        get() {
            // Takes the first playlist item whose id matches the current episode's seasonId and
            // returns its index, or -1 when no index is found.
            val seasonItem =
                playlistData.filterPlaylistItemsById(currentEpisode?.seasonId ?: "").firstOrNull()
            return playlistData.getPlaylistItemIndexOf(seasonItem).firstOrNull() ?: -1
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val type = ViewType.getValueOf(viewType)
        val layoutInflater = LayoutInflater.from(parent.context)
        // SEASON_SELECTOR_POPUP and DEFAULT share the popup binding. Bindings are inflated without
        // a parent, so the holder's init supplies their layout params.
        return when (type) {
            ViewType.SEASON_SELECTOR_POPUP -> {
                val viewBinding =
                    ListItemSeasonPopupSeasonsDetailsIBinding.inflate(layoutInflater)
                SeasonsPopupViewHolder(viewBinding)
            }
            ViewType.VIEW_ALL_SEASONS -> {
                val viewBinding =
                    ListItemSeasonViewAllSeasonsDetailsIBinding.inflate(layoutInflater)
                ViewAllSeasonsViewHolder(viewBinding)
            }
            ViewType.DEFAULT -> {
                val viewBinding =
                    ListItemSeasonPopupSeasonsDetailsIBinding.inflate(layoutInflater)
                SeasonsPopupViewHolder(viewBinding)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The base class bind runs first, then the row is filled from the playlist item at the
        // same position.
        holder.bind(playlistData.findPlaylistItemByIndex(position))
    }

    override fun getItemViewType(position: Int): Int {
        // Every row reports the single type given to the constructor, so a list never mixes
        // layouts.
        return viewType.value
    }

    private fun notifySeasonOfCurrentEpisode() {
        // Marks every playlist item whose id matches the current episode's seasonId as changed, so
        // those rows redraw.
        playlistData.filterPlaylistItemsById(currentEpisode?.seasonId.toString()).forEach {
            notifyVideoChanged(it)
        }
    }

    enum class ViewType(val value: Int) {
        SEASON_SELECTOR_POPUP(1),
        VIEW_ALL_SEASONS(2),
        DEFAULT(0);

        companion object {
            /**
             * Returns the first type whose value matches, and DEFAULT for null or unknown values;
             * for example, 2 gives VIEW_ALL_SEASONS and 5 gives DEFAULT.
             */
            fun getValueOf(value: Int?): ViewType {
                for (type in values()) {
                    if (value != null && type.value == value) {
                        return type
                    }
                }
                return DEFAULT
            }
        }
    }

    /**
     * Subclasses only supply the title view; binding, selection and click handling live here.
     */
    abstract inner class ViewHolder(val binding: ViewDataBinding)
        : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(binding.root) {
        abstract fun getSeasonTitle(): TextView?
        fun getRootView(): View = binding.root
        fun bind(playlistItem: Contents?) {
            // itemData is stored so that the click listener set in init always acts on the most
            // recently bound item.
            itemData = playlistItem
            val isSelected = isSeasonSelected(playlistItem)
            getRootView().isSelected = isSelected
            getSeasonTitle()?.also {
                it.text = playlistItem?.name
                it.isSelected = isSelected
            }
        }

        private fun isSeasonSelected(playlistItem: Contents?): Boolean {
            // The seasonId is compared against the item id turned into a string; for example, id
            // 12 matches seasonId "12".
            return currentEpisode?.seasonId == playlistItem?.id.toString()
        }

        init {
            getRootView().apply {
                // Width fills the list and height wraps the content, because the binding was
                // inflated without a parent to supply params.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                setOnClickListener {
                    // Clicking the already selected season does nothing; other seasons are
                    // forwarded with the current adapter position and null as the third argument.
                    if (!isSeasonSelected(itemData))
                        listener.onLoadSeasonItemClicked(
                            this@ViewHolder.itemData, adapterPosition, null)
                }
            }
        }
    }

    inner class ViewAllSeasonsViewHolder(private val viewBinding:
                                         ListItemSeasonViewAllSeasonsDetailsIBinding)
        : ViewHolder(viewBinding) {
        override fun getSeasonTitle(): TextView = viewBinding.seasonTitle
    }

    inner class SeasonsPopupViewHolder(private val viewBinding:
                                       ListItemSeasonPopupSeasonsDetailsIBinding)
        : ViewHolder(viewBinding) {
        override fun getSeasonTitle(): TextView = viewBinding.seasonTitle
    }
}
