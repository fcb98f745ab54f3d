package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.AssetLayout.ConditionalButtonImpl
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.details.lifecycleObserver.BookmarkObserver
import uk.brinerix.template.utils.HtmlUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

/**
 * The details screen's buttons (play, download, favourite and the payment ones), each with its
 * icon, its title and a progress bar: on the play button how far the asset (or the chosen episode)
 * was watched, on a download button how far it has downloaded.
 *
 * Entitlement decides which buttons stay, as on the other button lists: true drops the payment
 * actions, false or null drops play. A click goes to the listener.
 */
class ProgressBarButtonsAdapter(
    videoFeaturesView: VideoFeaturesView?,
    private val viewType: ViewType,
    items: List<ConditionalButtonImpl>?,
    private val listener: ConditionalButtonClickListener?,
    isEntitled: Boolean?,
    private var content: Contents?,
    private val presenter: BasePresenter?
) : AppVideoFeaturesRecyclerViewAdapter<ConditionalButtonImpl, PlaylistData<ConditionalButtonImpl>, ProgressBarButtonsAdapter.ViewHolder>(
    PlaylistData.createPlaylistData(items), videoFeaturesView, false
), BookmarkObserver.BookmarkHandler {

    /**
     * The details layouts the buttons are shown on: F lays each button out in a row, I stacks its
     * icon over its title.
     */
    enum class ViewType {
        DETAILS_F, DETAILS_I
    }

    private var episode: Contents? = null
    private var bookmark: Long = -1

    init {
        val actionsToRemove = if (isEntitled == true) listOf("buy", "rent", "subscribe") else listOf("play")
        (playlistContent as? MutableList<ConditionalButtonImpl?>)?.removeAll { button ->
            actionsToRemove.any { it.equals(button?.action, ignoreCase = true) }
        }
        bookmark = readBookmark()
    }

    /**
     * The episode chosen on a series, whose bookmark the play button then shows.
     */
    fun setEpisode(episode: Contents?) {
        this.episode = episode
        bookmark = readBookmark()
    }

    private val watchedContent: Contents? get() = episode ?: content

    private fun readBookmark(): Long =
        watchedContent?.let { presenter?.getBookmarkByAssetId(it.id, false) } ?: -1

    override fun notifyBookmarkChanged(content: Contents?, bookmark: Long) {
        if (content != null && content.id == watchedContent?.id) {
            this.bookmark = bookmark
            notifyDataSetChanged()
        }
    }

    /**
     * The first button with that action (any case) shows its "on" icon or its "off" one.
     */
    fun setUseOnImage(action: String?, useOnImage: Boolean) {
        val index = playlistContent.indexOfFirst { it?.action.equals(action, ignoreCase = true) }
        if (index < 0) return
        playlistContent[index]?.isUseOnImage = useOnImage
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_progress_bar_button, parent, false)
        (view as LinearLayout).orientation =
            if (this.viewType == ViewType.DETAILS_I) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        return super.onCreateViewHolder(parent, viewType, ViewHolder(view))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        playlistContent.getOrNull(position)?.let { holder.bind(it) }
    }

    override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: ViewHolder, playlistItemData: ConditionalButtonImpl) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        holder.bind(playlistItemData)
    }

    override fun getItemCount(): Int = playlistContent.size

    /**
     * The part of the watched content's length (in seconds) that its bookmark (in milliseconds)
     * reaches, as a percentage; 0 without either.
     */
    private fun watchedPercentage(): Int {
        val length = watchedContent?.length ?: 0
        if (bookmark <= 0 || length <= 0) return 0
        return (bookmark / 10 / length).toInt().coerceIn(0, 100)
    }

    inner class ViewHolder(itemView: View) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<ConditionalButtonImpl>(itemView) {
        private val icon: TextView = itemView.requireViewById(R.id.progress_button_icon_tv)
        private val title: TextView = itemView.requireViewById(R.id.progress_button_title_tv)
        private val progressBar: ProgressBar = itemView.requireViewById(R.id.progress_button_pb)

        fun bind(button: ConditionalButtonImpl) {
            icon.text = HtmlUtils.loadHtml(if (button.isUseOnImage) button.onImage else button.offImage)
            title.text = presenter?.loadString(button.title) ?: button.title
            val progress = when {
                button.action.equals("play", ignoreCase = true) -> watchedPercentage()
                button.action.equals("download", ignoreCase = true) && button.isDownloading -> button.downloadProgress.toInt()
                else -> 0
            }
            progressBar.progress = progress
            progressBar.visibility = if (progress > 0) View.VISIBLE else View.GONE
            itemView.setOnClickListener { listener?.onConditionalButtonClicked(button) }
        }
    }
}
