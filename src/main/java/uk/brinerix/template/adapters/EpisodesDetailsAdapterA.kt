/*
 * Shows a season's episodes in a RecyclerView. Each row has a sized poster, a title, a
 * description, and play, share and download-status controls. Construction reads the sharing flag,
 * loads the share and download labels through the presenter, and computes one poster size from the
 * screen that every bind reuses. setInitialRows narrows the shown list around a chosen episode and
 * records which row to highlight, and each bind then marks that row selected. Row clicks are
 * routed by view id to the episode click listener.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import kotlin.math.max

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.DetailsPresenter
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils

class EpisodesDetailsAdapterA(
    playlist: Playlist,
    videoFeaturesView: VideoFeaturesView?,
    private val detailsAccessibilityIDs: DetailsAccessibilityIDs?,
    private val listener: EpisodesAdapter.OnEpisodeItemClickListener?,
    private var isEntitled: Boolean?,
    ratio: Float,
    numOfRows: Int,
    presenter: DetailsPresenter?
) :
    AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, EpisodesDetailsAdapterA.ViewHolder>(
        Playlist(playlist),
        videoFeaturesView,
        false
    ) {

    /**
     * At least 1 after init; setInitialRows trims the list only when more rows than this remain.
     */
    private val numOfRows: Int
    /**
     * Adapter index of the highlighted episode; -1 means no row is drawn as selected.
     */
    private var selectedPosition: Int = NO_EPISODES_POSITION
    private var recyclerView: RecyclerView? = null
    private val detailsPresenter: DetailsPresenter?
    private val isSharingActive: Boolean
    private var shareContentDescription: String? = null
    private var downloadsAccessibilityIDs: DownloadsAccessibilityIDs? = null

    /**
     * List captured from playlistContent at construction; setInitialRows looks episodes up here
     * and refills playlistData from it before trimming.
     */
    private val backupItems: List<Contents>
    /**
     * Poster size in pixels, set by calculateImageWidthAndHeight and applied to every row in bind;
     * both stay 0 when the ratio is not positive.
     */
    var widthInPixels: Int = 0
    var heightInPixels: Int = 0

    init {
        this.isEntitled = true
        // A zero or negative row count is treated as 1.
        this.numOfRows = max(numOfRows, 1)
        detailsPresenter = presenter
        isSharingActive = isSharingActive()
        backupItems = playlistContent

        // Labels are loaded only when a presenter is given; otherwise the share description and
        // download IDs stay null.
        if (detailsPresenter != null) {
            shareContentDescription = detailsPresenter.loadString(
                App.instance.resources.getString(R.string.share)
            )
            downloadsAccessibilityIDs = DownloadsAccessibilityIDs.createAccessibilityIDs(
                videoFeaturesView?.viewContext
            )
            downloadsAccessibilityIDs?.statusIcon = detailsPresenter.loadString(
                App.instance.resources.getString(R.string.download)
            )
        }
        calculateImageWidthAndHeight(ratio)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_episode_details_a, parent, false)

        return super.onCreateViewHolder(parent, viewType, ViewHolder(v))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val item = playlistContent[position]
        holder.bind(item, holder)
    }

    override fun onPlaylistItemDataStateChanged(
        videoFeaturesView: VideoFeatureView?,
        holder: ViewHolder,
        playlistItemData: Contents
    ) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)

        // Redraws the whole row from the changed item, not only the state the base class handles.
        holder.bind(playlistItemData, holder)
    }

    override fun getItemCount(): Int {
        return playlistContent.size
    }

    fun setInitialRows(loadLimitedSeason: Boolean, episodeId: Int) {
        // With no matching id, contents is null and indexOf is then usually -1, which the else
        // branch stores as no selection.
        val contents = ListUtils.findFirstOrNull(backupItems) { (it?.id ?: -1) == episodeId }
        val indexOf = backupItems.indexOf(contents)

        if (backupItems.isNotEmpty()) {
            if (loadLimitedSeason) {
                val seasonItems = backupItems.toList()
                val seasonPlaylist = seasonItems.toMutableList()

                // Refills the shown list with the full season so trimming starts from every
                // episode.
                playlistData.contents = backupItems.toList()

                // Drops the episodes before the selected one, or keeps the last three when few remain
                val shouldRebuild = playlistData.size - indexOf > 3
                // Example with ten episodes and numOfRows 2: with the selected index at 4, 10 - 4
                // = 6 > 3, so indices 0 to 3 go and the next step keeps 4 to 6. With the selected
                // index at 8, 10 - 8 = 2, so the first seven go and 7 to 9 remain.
                if (shouldRebuild) {
                    if (indexOf > 0) {
                        for (i in 0 until indexOf) {
                            seasonPlaylist.remove(seasonItems[i])
                            playlistData.removeItem(seasonItems[i])
                        }
                    }
                } else {
                    val range = seasonPlaylist.size - 3
                    if (range > 0) {
                        for (i in 0 until range) {
                            seasonPlaylist.remove(seasonItems[i])
                            playlistData.removeItem(seasonItems[i])
                        }
                    }
                }
                // When more rows than numOfRows remain, only the first three of the remaining
                // episodes are kept.
                if (playlistData.size > numOfRows) {
                    val range = seasonPlaylist.size
                    if (3 < range) {
                        for (i in 3 until range) {
                            playlistData.removeItem(seasonPlaylist[i])
                        }
                    }
                }

                // Finds the selected episode by reference in the trimmed list; if it was dropped
                // or never found, selectedPosition keeps its previous value.
                playlistContent.forEachIndexed { index, it: Contents? ->
                    if (it === contents) {
                        selectedPosition = index
                        return
                    }
                }
            } else selectedPosition = indexOf
        }
    }

    /**
     * One episode row; click listeners are set once here, and bind refreshes the content each time
     * the row is reused.
     */
    inner class ViewHolder(itemView: View) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(itemView),
        View.OnClickListener {
        private val episodeTitleTextView: TextView = itemView.findViewById(R.id.episode_title_tv)
        private val imageView: ImageView = itemView.findViewById(R.id.poster_image)
        private val episodePlayButton: ImageView = itemView.findViewById(R.id.episode_play_container_rl)
        private val shareIconTv: TextView = itemView.findViewById(R.id.share_icon_tv)
        private val shareIconIv: TextView = itemView.findViewById(R.id.share_icon_iv)
        private val detailDescription: TextView = itemView.findViewById(R.id.details_description)

        init {
            imageView.setOnClickListener(this)
            shareIconTv.setOnClickListener(this)
            shareIconIv.setOnClickListener(this)

            // Connects the row's download status view to the details layout handler, labelled with
            // the download accessibility IDs loaded in the adapter's init.
            setupDownloadStatusLayout(
                null,
                videoFeaturesView,
                AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDetailsDownloadLayoutStatusHandler(),
                this,
                downloadsAccessibilityIDs
            )
        }

        override fun onClick(v: View) {
            val items = playlistContent
            // Ignores clicks on a row being removed or not yet laid out, where adapterPosition has
            // no item.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.download_status_layout ->
                    listener?.onDownloadEpisodeItemClicked(items[adapterPosition])
                R.id.poster_image, R.id.episode_play_container_rl -> {
                    // Clears the presenter's episode-selected flag before playback starts from
                    // this row.
                    detailsPresenter?.let {
                        if (it.isEpisodeIdSelected)
                            it.isEpisodeIdSelected = false
                    }
                    // The listener receives the list without nulls together with this row's
                    // adapter position.
                    listener?.onPlayEpisodeItemClicked(items.filterNotNull(), adapterPosition)
                }
                R.id.share_icon_tv, R.id.share_icon_iv -> {
                    listener?.onShareEpisodeItemClicked(items[adapterPosition])
                }
            }
        }

        fun bind(content: Contents?, holder: ViewHolder) {
            // Every row gets the shared poster size; requestLayout is needed because editing
            // layoutParams fields in place does not trigger a new layout.
            imageView.layoutParams.height = heightInPixels
            imageView.layoutParams.width = widthInPixels
            imageView.requestLayout()
            // Only the row whose position equals selectedPosition is drawn selected.
            imageView.isSelected = adapterPosition == selectedPosition
            episodeTitleTextView.text = content?.name
            detailsAccessibilityIDs?.let {
                episodeTitleTextView.contentDescription = it.episodeTitle
            }

            detailDescription.text = content?.detailsDescription ?: ""

            // The play control shows when the user is entitled or the episode is free to play.
            episodePlayButton.setVisible(isEntitled == true || content?.isFreeToPlay == true)
            shareIconIv.setVisible(isSharingActive)
            shareIconTv.setVisible(isSharingActive)
            shareIconIv.contentDescription = shareContentDescription

            // A null or empty URL leaves the image view empty.
            Picasso.get().cancelRequest(imageView)
            imageView.setImageDrawable(null)
            // The cancel and clear above stop a recycled row from showing, or later receiving, the
            // previous episode's poster.
            content?.image?.imageUrl?.let {
                if (it.isNotEmpty()) {
                    // The URL is built for the poster size with a crop mode, and the loaded image
                    // is resized and centre-cropped locally to the same pixels.
                    Picasso.get()
                        .load(ImageUtils.getResizeImageUrl(it, widthInPixels, heightInPixels, "crop"))
                        .resize(widthInPixels, heightInPixels).centerCrop().into(imageView)
                }
            }
            onBindDownloadStatusLayout(content)
        }
    }

    /**
     * A missing value anywhere in the settings chain gives false, while a NullPointerException
     * raised on the way counts as sharing on.
     */
    private fun isSharingActive(): Boolean {
        var isSharingActive: Boolean
        try {
            isSharingActive = BasePresenter.getInstance().appSettings?.userConfigurations?.profileFeatures?.isSocialSharingActive
                ?: false
        } catch (exception: NullPointerException) {
            isSharingActive = true
        }
        return isSharingActive
    }

    private fun calculateImageWidthAndHeight(aspectRatio: Float) {
        DimensionUtils.getScreenDimensions { width, height ->
            var widthInPixels = if (App.isPhone && width < height) width.toFloat() else height.toFloat()
            val imageSize = FloatArray(2)

            // Example: a phone at 1080 by 1920 with ratio 1.5 gives 1080 / 4 = 270 wide and 270 /
            // 1.5 = 180 high. A ratio of 0 or less leaves both at 0.
            if (aspectRatio > 0) {
                widthInPixels = widthInPixels / if (App.isPhone) 4 else 6
                imageSize[0] = widthInPixels
                imageSize[1] = widthInPixels / aspectRatio
            }

            // toInt truncates, so a computed 266.67 becomes 266.
            this.widthInPixels = imageSize[0].toInt()
            this.heightInPixels = imageSize[1].toInt()
        }
    }

    companion object {
        /**
         * Equals the -1 that indexOf returns when no element matches.
         */
        private const val NO_EPISODES_POSITION = -1
    }
}
