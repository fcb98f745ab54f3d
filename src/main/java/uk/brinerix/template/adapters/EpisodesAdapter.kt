/*
 * Lists the episodes of a playlist as rows with play, details, share and download controls. It
 * builds on AppVideoFeaturesRecyclerViewAdapter, which holds the entries in playlistContent. The
 * constructor passes Playlist(playlist), the videoFeaturesView and a false flag to that base
 * class. Each tap looks up its row's position when the tap happens and is sent to the optional
 * OnEpisodeItemClickListener. When the base class reports that an item's data state changed, the
 * row is bound again with the new item. The download accessibility IDs and their status-icon label
 * are set up once per adapter and shared by every row's download layout.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemEpisodeBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

class EpisodesAdapter(playlist: Playlist?, videoFeaturesView: VideoFeaturesView?, private val listener: OnEpisodeItemClickListener?, private val scaleType: String?, private val ratio: Float) : AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, EpisodesAdapter.ViewHolder>(
    Playlist(playlist),
    videoFeaturesView,
    false,
) {
    /**
     * Every method has an empty default body, so a listener implements only the callbacks it
     * needs.
     */
    interface OnEpisodeItemClickListener {
        fun onShareEpisodeItemClicked(content: Contents?) {}
        fun onDownloadEpisodeItemClicked(content: Contents?) {}
        fun onPlayEpisodeItemClicked(episodes: List<Contents>?, positionToPlay: Int) {}
        fun onClickEpisodeDetails(episodes: List<Contents>?, positionToShow: Int) {}
        fun onClickEpisodeDetails(isPinVerified: Boolean, episodes: List<Contents>?, positionToShow: Int, episode: Contents?) {}
        fun loadMoreEpisodes() {}
    }

    private val presenter = BasePresenter.getInstance()
    /**
     * With this fixed at true, the visibility check in bind always gives VISIBLE, whatever
     * isFreeToPlay returns.
     */
    private val isEntitled = true
    private val downloadsAccessibilityIDs : DownloadsAccessibilityIDs? = DownloadsAccessibilityIDs.createAccessibilityIDs(videoFeaturesView?.viewContext)

    /**
     * The label is set once here, before any holder is created, so every row's download layout
     * receives the same IDs object with the label already in place.
     */
    init {
        downloadsAccessibilityIDs?.statusIcon = presenter.loadString(
            App.getInstance().resources.getString(
                R.string.download
            )
        )
    }

    inner class ViewHolder(private val binding: ListItemEpisodeBinding) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(binding.root) {

        init {
            // The download layout is wired once per holder, not on each bind. Its click handler
            // reads adapterPosition when tapped and ignores positions outside playlistContent,
            // which covers the -1 that a detached holder reports.
            setupDownloadStatusLayout(null, videoFeaturesView, AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDetailsDownloadLayoutStatusHandler(),
                { _ ->
                    val position = adapterPosition
                    if (position in playlistContent.indices) {
                        listener?.onDownloadEpisodeItemClicked(playlistContent[position] as Contents)
                    }
                }, downloadsAccessibilityIDs)
        }

        fun bind(content: Contents?) {
            binding.content = (content)
            binding.scaleType = (scaleType)
            binding.ratio = (ratio)
            binding.share = (presenter.loadString(App.getInstance().resources.getString(R.string.share)))
            binding.episodePlayContainerRl.visibility = (if (!isEntitled && content?.isFreeToPlay() != true) View.GONE else View.VISIBLE)

            // Play and details pass the listener the whole episode list with nulls dropped,
            // together with the position read at tap time. The receiver can then start or show
            // that episode in the context of the others.
            binding.episodePlayContainerRl.setOnClickListener {
                listener?.onPlayEpisodeItemClicked(playlistContent.filterNotNull(), adapterPosition)
            }

            binding.listItemEpisodeLayout.setOnClickListener {
                listener?.onClickEpisodeDetails(playlistContent.filterNotNull(), adapterPosition)
            }

            binding.shareIconTv.setOnClickListener {
                val position = adapterPosition
                if (position in playlistContent.indices) {
                    listener?.onShareEpisodeItemClicked(playlistContent[position] as Contents)
                }
            }
            binding.shareIconTv.contentDescription = (presenter.loadString(binding.shareIconTv.context.getString(R.string.share_action_title)))

            // This applies this episode's download state to the layout that was set up in init.
            onBindDownloadStatusLayout(content)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The new holder is handed to the base class's onCreateViewHolder, and its return value is
        // the holder RecyclerView uses.
        return super.onCreateViewHolder(parent, viewType, ViewHolder(binding))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The base class binds first, then the row binds its own fields from the entry at the same
        // position in playlistContent.
        super.onBindViewHolder(holder, position)
        holder.bind(playlistContent[position] as Contents)
    }

    /**
     * The row is rebound with the item passed in, not the list entry, after the base class has
     * handled the state change, so it shows the updated data straight away.
     */
    override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: ViewHolder, playlistItemData: Contents) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        holder.bind(playlistItemData)
    }

    override fun getItemCount() = playlistContent.size
}
