/*
 * Shows a playlist's episodes as list rows, each with a title filled from a format string, a
 * description or fallback text, a watch-progress bar, a thumbnail and a download status layout.
 * onCreateViewHolder inflates the row and hands the holder to the base class. onBindViewHolder
 * lets the base class bind first, then fills the row, and asks the listener for more episodes once
 * the last row is bound. Bookmark updates and item state changes both end in the affected rows
 * being bound again. Taps on play or on the download status go to the listener.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.santalu.aspectratioimageview.AspectRatioImageView

import kotlin.math.roundToInt

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemEpisodeDetailsIBinding
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.replaceKeys
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.lifecycleObserver.BookmarkObserver
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

class EpisodesAdapterDetailsI(playlist: Playlist, videoFeaturesView: VideoFeaturesView?, private val accountEpisodesInfoResponse: AccountEpisodesInfoResponse?,  private val detailsAccessibilityIDs: DetailsAccessibilityIDs?, private val listener: EpisodesAdapter.OnEpisodeItemClickListener?): AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, EpisodesAdapterDetailsI.ViewHolder>(playlist, videoFeaturesView, false), BookmarkObserver.BookmarkHandler {

    inner class ViewHolder(private val binding: ListItemEpisodeDetailsIBinding):
        AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(binding.root), View.OnClickListener
    {

        // The download status layout is set up once per holder, before any bind, so
        // onBindDownloadStatusLayout in bind has a layout to update. This holder is passed in, and
        // onClick checks taps against that layout.
        init {
            setupDownloadStatusLayout(
                binding.downloadStatusLayout,
                videoFeaturesView,
                AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDetailsDownloadLayoutStatusHandler(),
                this,
                downloadsAccessibilityIDs,
            )
            playButton.setOnClickListener(this)
        }

        // These getters read from the binding on each access rather than keeping their own view
        // references.
        private val title: TextView get() = binding.episodeTitle
        private val description: TextView get() = binding.episodeDescription
        private val playButton: ImageView get() = binding.episodePlayContainerRl
        private val thumbnail: AspectRatioImageView get() = binding.episodeImage
        private val progressBar: ProgressBar get() = binding.progressBar

        fun bind(content: Contents?) {
            // Fill Title
            val contentTitle = content?.seasonOriginalName
            val contentEpisodeNumber = content?.episodeNumber
            val contentSeasonNumber = content?.seasonNumber
            val contentOriginalName = content?.originalName
            val episodeTitleFormat = context.loadStringOrEmpty(R.string.details_episode_title_format)
            
            // Null fields become empty strings. For example, season 2, episode 5 with no season
            // name and no episode name fills only the two number placeholders.
            title.text = episodeTitleFormat.replaceKeys(mapOf(
                "{{SEASON_TITLE}}" to (contentTitle?.toString() ?: ""),
                "{{SEASON_NUMBER}}" to (contentSeasonNumber?.toString() ?: ""),
                "{{EPISODE_NUMBER}}" to (contentEpisodeNumber?.toString() ?: ""),
                "{{EPISODE_TITLE}}" to (contentOriginalName?.toString() ?: "")))

            // Fill Description
            val contentDescription = content?.detailsDescription
            // A null or empty description shows the localized no-description text instead.
            description.text =
                if (contentDescription.isNullOrEmpty())
                    context.loadStringOrEmpty(R.string.no_description_available_key)
                else
                    contentDescription

            // Init Progress Bar
            var accountEpisodeInfoBookmark = -1
            // The stored bookmark for the asset is read first, using -1 when content is null. Only
            // a negative result falls back to the account episode info, which itself defaults to
            // -1.
            var areProgressBoolPlaying = BasePresenter.getInstance().getBookmarkByAssetId(content?.id ?: -1, false).toInt()
            if (areProgressBoolPlaying < 0) {
                accountEpisodeInfoBookmark = accountEpisodesInfoResponse?.findAccountEpisodeInfo(content)?.bookmark ?: -1
                areProgressBoolPlaying = accountEpisodeInfoBookmark
            }
            // A bookmark of zero is treated as unwatched, so the bar is hidden and its progress is
            // reset to 0.
            val areProgressBarVisible = (areProgressBoolPlaying > 0)
            // Progress is bookmark seconds over length minutes as a percentage. For example, 900 s
            // on a 45-minute episode gives 15 / 45 * 100 = 33.
            progressBar.apply {
                // Bookmark is in seconds, length in minutes
                progress = if (areProgressBarVisible) (((areProgressBoolPlaying.toFloat() / 60) / (content?.length ?: -1)) * 100).roundToInt() else 0
                visibility = if (areProgressBarVisible) View.VISIBLE else View.GONE
            }


            // Init Image View
            ImageUtils.setImageWithSizeOfImageView(thumbnail, content?.image?.imageUrl, "crop")

            /**
             * Load download status layout
             **/
            onBindDownloadStatusLayout(content)
        }

        // Play passes every non-null item and the tapped position. A download status tap passes
        // only the playlist item at that position.
        override fun onClick(v: View?) {
            when (v) {
                playButton -> listener?.onPlayEpisodeItemClicked(playlistContent.filterNotNull(), adapterPosition)
                layoutListItemDownloadStatusBinding?.downloadStatusLayout -> listener?.onDownloadEpisodeItemClicked(playlistData.findPlaylistItemByIndex(adapterPosition))
            }
        }
    }

    /**
     * The row is inflated without being attached to the parent, because the RecyclerView attaches
     * it later.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemEpisodeDetailsIBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return super.onCreateViewHolder(parent, viewType, ViewHolder(binding))
    }

    /**
     * The base class binds before the row is filled. loadMoreEpisodes is called on every bind of
     * the last position, including rebinds of the same row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bind((playlistContent[position]))
        if (position == itemCount - 1) {
            listener?.loadMoreEpisodes()
        }
    }

    /**
     * The bookmark value is not used here. Each playlist item whose id matches the content id,
     * compared as strings, is refreshed, and the rebind reads the bookmark again through bind.
     */
    override fun notifyBookmarkChanged(content: Contents?, bookmark: Long) {
        for (contentPlaylistData in playlistData.filterPlaylistItemsById(content?.id.toString())) {
            notifyVideoChanged(contentPlaylistData)
        }
    }

    /**
     * After the base class handles the new state, the whole row is bound again from the updated
     * item data.
     */
    override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: ViewHolder, playlistItemData: Contents) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        holder.bind(playlistItemData)
    }
}
