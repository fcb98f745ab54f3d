/*
 * Shows a sliding window of episodes: the base adapter's visible playlist holds at most
 * numberOfRows entries, while fullPlaylist keeps every loaded episode. setSelectedItem rebuilds
 * the visible list and stores selectedItem. onBindViewHolder maps each row to the full list at
 * selectedItem + row + 1, so the rows show the episodes after the selected one. Row clicks and
 * download-layout clicks map back through the same offset before they reach the listener. Binding
 * a row near the end of the full list asks the listener to load more episodes.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.EpisodesAdapter.OnEpisodeItemClickListener
import uk.brinerix.template.databinding.ListItemEpisodeDetailsFBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter
import uk.brinerix.template.widgets.utils.DimensionUtils

class EpisodesAdapterDetailsF : AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, EpisodesAdapterDetailsF.ViewHolder> {


    /**
     * Inner class, so the holder reads the adapter's current isDownload, selectedItem, listener
     * and full list each time it sets up, binds or handles a click.
     */
    inner class ViewHolder(private val binding: ListItemEpisodeDetailsFBinding) :
        AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(binding.root) {
        init {
            // Sets the poster width to a 16:9 ratio of its measured height; for example, a height
            // of 90 gives a width of 160.
            DimensionUtils.getViewDimensions(binding.posterImage) { width, height ->
                val params = binding.posterImage.layoutParams
                params.width = (height * (16f / 9f)).roundToInt()
                binding.posterImage.layoutParams = params
            }
            if (isDownload) {
                // Download rows take their height from the screen height, for example 0.095 × 2000
                // = 190 px on a phone, or 240 px at the 0.12 tablet factor.
                DimensionUtils.getScreenDimensions { width, height ->
                    val params = binding.listItemContainer.layoutParams
                    params.height = (height * (if (App.isTablet) 0.12f else 0.095f)).roundToInt()
                }
            }
            setupDownloadStatusLayout(
                binding.downloadStatusLayout,
                videoFeaturesView,
                AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDetailsDownloadLayoutStatusHandler(),
                {
                    // Uses the same row-to-episode offset as onBindViewHolder. Clicks without a row
                    // position or that resolve outside the full list are ignored.
                    val absolutePosition = adapterPosition +
                            selectedItem + 1
                    if (adapterPosition == RecyclerView.NO_POSITION || absolutePosition < 0 || absolutePosition >= (fullPlaylistContent?.size ?: 0)) {
                        return@setupDownloadStatusLayout
                    }
                    listener?.onDownloadEpisodeItemClicked(
                        fullPlaylistContent?.get(absolutePosition)
                    )
                },
                downloadsAccessibilityIDs
            )
            downloadStatusLayout?.visibility = if (isDownload) View.VISIBLE else View.GONE
        }

        /**
         * Called both from onBindViewHolder and when an item's video state changes, so every
         * binding field is reassigned each time.
         */
        fun bind(content: Contents?) {
            binding.content = content
            binding.scaleType = scaleType
            binding.ratio = ratio
            binding.presenter = presenter
            binding.share = presenter.loadString(App.getInstance().resources.getString(R.string.share))
            binding.isFromViewAll = isFromViewAll
            binding.accessibilityIDs = detailsAccessibilityIDs
            // In download mode plain row taps do nothing, and only the download status layout's
            // click reaches the listener.
            binding.root.setOnClickListener { view: View? ->
                if (isDownload) return@setOnClickListener
                var absolutePosition: Int
                // With selectedItem 0 outside the view-all screen, the item is looked up by
                // content, and indexOf gives -1 when the content is missing, which the range check
                // rejects. Otherwise the row offset is used: row 2 with selectedItem 4 gives
                // episode 7.
                absolutePosition =
                    if (selectedItem == 0 && !isFromViewAll) fullPlaylistContent?.indexOf(binding.content)
                        ?: -1
                    else adapterPosition +
                            selectedItem + 1
                // Clicks that resolve outside the full list are ignored.
                if (absolutePosition < 0 || absolutePosition >= (fullPlaylistContent?.size ?: 0)) {
                    return@setOnClickListener
                }
                listener?.onClickEpisodeDetails(
                    false, fullPlaylistContent?.filterNotNull(),
                    absolutePosition, fullPlaylistContent?.get(absolutePosition)
                )
            }
            // Only download rows refresh the status layout, and the content must also be a
            // VideoParams, or the cast throws.
            if (isDownload) onBindDownloadStatusLayout(content as VideoParams?)
        }
    }

    private val presenter: BasePresenter
    /**
     * A value of -1 makes row 0 show episode 0, because rows map to selectedItem + row + 1.
     */
    private var selectedItem = -1
    private var listener: OnEpisodeItemClickListener? = null
    private var isEntitled: Boolean? = null
    private var scaleType: String? = null
    private var ratio = 0f
    private var fullPlaylist: Playlist? = null
    /**
     * The window size, which also sets how close to the end the load-more call fires.
     */
    private var numberOfRows = 0
    private var isDownload = false
    private var detailsAccessibilityIDs: DetailsAccessibilityIDs? = null
    private var downloadsAccessibilityIDs: DownloadsAccessibilityIDs? = null
    /**
     * True only when the nine-argument constructor is used, and it turns off the indexOf lookup in
     * row clicks.
     */
    private var isFromViewAll = false


    /**
     * Non-download constructor. The base adapter and fullPlaylist each get their own Playlist
     * copy, so adding items to one does not change the other.
     */
    constructor(
        playlist: Playlist?, videoFeaturesView: VideoFeaturesView?,
        detailsAccessibilityIDs: DetailsAccessibilityIDs?,
        listener: OnEpisodeItemClickListener?, isEntitled: Boolean?,
        scaleType: String?, ratio: Float, numberOfRows: Int
    ) :
            super(Playlist(playlist), videoFeaturesView, false) {
        presenter = BasePresenter.getInstance()
        this.listener = listener
        this.isEntitled = isEntitled
        this.scaleType = scaleType
        this.ratio = ratio
        fullPlaylist = Playlist(playlist)
        // Kept at least 1, so the window always has room for one row.
        this.numberOfRows = max(numberOfRows, 1)
        isDownload = false
        this.detailsAccessibilityIDs = detailsAccessibilityIDs
        downloadsAccessibilityIDs = DownloadsAccessibilityIDs.createAccessibilityIDs(videoFeaturesView?.viewContext)
    }

    /**
     * Constructor for the view-all and downloads screens, where isDownload is chosen by the caller
     * and isFromViewAll is always true.
     */
    constructor(
        playlist: Playlist?,
        videoFeaturesView: VideoFeaturesView,
        detailsAccessibilityIDs: DetailsAccessibilityIDs?,
        listener: OnEpisodeItemClickListener?,
        isEntitled: Boolean,
        scaleType: String?,
        ratio: Float,
        numberOfRows: Int,
        isDownload: Boolean
    ) :
            super(Playlist(playlist), videoFeaturesView, false) {
        presenter = BasePresenter.getInstance()
        this.listener = listener
        this.isEntitled = isEntitled
        this.scaleType = scaleType
        this.ratio = ratio
        fullPlaylist = Playlist(playlist)
        this.numberOfRows = max(numberOfRows, 1)
        this.isDownload = isDownload
        isFromViewAll = true
        this.detailsAccessibilityIDs = detailsAccessibilityIDs
        downloadsAccessibilityIDs = DownloadsAccessibilityIDs.createAccessibilityIDs(videoFeaturesView.viewContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodesAdapterDetailsF.ViewHolder {
        val binding = ListItemEpisodeDetailsFBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        // The base adapter's three-argument overload receives the prepared holder.
        return super.onCreateViewHolder(parent, viewType, ViewHolder(binding))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val episodesCount = fullPlaylistContent?.size ?: 0
        // Clamped to the last index, so rows past the end repeat the final episode rather than
        // going out of range.
        var absolutePosition = minOf(selectedItem.plus(position + 1), episodesCount - 1)
        holder.bind(fullPlaylistContent?.get(absolutePosition))
        // With 10 episodes and 3 rows, binding episode 7 asks for more episodes. It fires only on
        // an exact match, so each bind of that row repeats the request.
        if (absolutePosition == (episodesCount - numberOfRows)) {
            listener?.loadMoreEpisodes()
        }
    }

    override fun onPlaylistItemDataStateChanged(
        videoFeaturesView: VideoFeatureView?,
        holder: ViewHolder, playlistItemData: Contents
    ) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        // Rebinds so that the changed item's state shows at once.
        holder.bind(playlistItemData)
    }

    override fun getItemCount(): Int {
        // The row count follows the visible window, not the full list.
        return playlistContent.size
    }

    /**
     * Adds only to the full list, so the visible window stays the same until setSelectedItem runs
     * again.
     */
    fun addItems(newEpisodes: List<Contents>?) {
        val episodes = newEpisodes ?: ArrayList()
        fullPlaylist?.addAll(PlaylistData.createPlaylistData(episodes))
    }

    /**
     * Compares the first loaded episode's season ignoring case; when both season IDs are null,
     * Kotlin's nullable equals returns true.
     */
    fun isSameSeason(contents: Contents?): Boolean {
        return fullPlaylistContent?.firstOrNull()?.seasonId
            .equals(contents?.seasonId, ignoreCase = true)
    }

    /**
     * Adds to both lists, so the new episodes show as rows straight away.
     */
    fun addItemsToVisible(newEpisodes: List<Contents>?) {
        playlistData.addAll(newEpisodes)
        fullPlaylist?.addAll(newEpisodes)
    }

    fun setSelectedItem(selectedItem: Int) {
        var selectedItem = selectedItem
        // The visible list is cleared first, and every call rebuilds it from the full list.
        playlistData.removeAll()
        val episodes = fullPlaylistContent
        val episodesCount = fullPlaylistContent?.size ?: 0
        // When the rows can hold every episode, the whole list is shown and the offset is reset
        // so that row 0 shows episode 0.
        if (numberOfRows >= (fullPlaylistContent?.size?:0)) {
            (playlistData as Playlist).addAll(fullPlaylist)
            selectedItem = -1
        } else {
            // Keep a full window of numberOfRows episodes before the end of the list
            selectedItem = if (selectedItem + numberOfRows >= episodesCount) episodesCount -
                    numberOfRows -
                    1 else selectedItem
            // Collects up to numberOfRows entries from selectedItem on and stops before the last
            // index or at -1. In the example above it adds 6, 7 and 8, and onBindViewHolder then
            // shows 7, 8 and 9.
            for (i in 0 until numberOfRows) {
                if (selectedItem + i < episodesCount - 1 && selectedItem + i != -1) {
                    (playlistData as Playlist).addItem(
                        episodes?.get(selectedItem + i)
                    )
                } else {
                    break
                }
            }
        }
        this.selectedItem = selectedItem
    }

    /**
     * Searches only the visible rows, then uses the match's index in the full list. When no row
     * matches, the window starts from offset 0.
     */
    fun selectItemById(id: Int) {
        for (episode in playlistContent) {
            if ((episode?.id ?: -1) == id) {
                setSelectedItem(fullPlaylistContent?.indexOf(episode) ?: 0)
                return
            }
        }
        setSelectedItem(0)
    }

    /**
     * Tells the listener about an in-range position, then moves selectedItem with the same end
     * clamp as setSelectedItem but does not rebuild the visible list. A negative position leaves
     * selectedItem as it was.
     */
    fun selectItem(position: Int) {
        val episodesCount = fullPlaylistContent?.size ?: 0
        if (position in 0..<episodesCount) {
            listener?.onClickEpisodeDetails(
                false, fullPlaylistContent?.filterNotNull(),
                position, fullPlaylistContent?.filterNotNull()?.get(position)
            )

        }
        if (position >= 0) {
            selectedItem = if (position + numberOfRows >= episodesCount) episodesCount -
                    numberOfRows -
                    1 else position
        }
    }

    /**
     * Reads and writes the contents of fullPlaylist, and a write does nothing when fullPlaylist is
     * null.
     */
    var fullPlaylistContent: List<Contents>?
        get() = fullPlaylist?.contents
        set(fullPlaylistContent) {
            fullPlaylist?.contents = fullPlaylistContent
        }
}
