/*
 * Feeds season entries to a RecyclerView, picking a compact row or an image row from the selection
 * type and sizing rows from the Layout's columns, spacing and aspect ratio. onCreateViewHolder
 * computes the shared width and height that bind later reuses to request a resized image. Each
 * ViewHolder binds a Contents item through data binding, loads its image with Picasso and sends
 * download, share and selection clicks to the OnSeasonItemClickListener. selectedSeasonIndex is
 * shared state: bind reads it to highlight and expand a row, and a row click updates it, rebinds
 * the old and new rows, then hands the centring scroller to the listener.
 */
package uk.brinerix.template.adapters

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.BR
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemSeasonBinding
import uk.brinerix.template.databinding.ListItemSeasonCompactBinding
import uk.brinerix.template.extensions.getDisplay
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter
import uk.brinerix.template.widgets.utils.ImageUtils

class SeasonsAdapter : AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, SeasonsAdapter.ViewHolder> {

    /**
     * Takes a non-null view and presenter; the playlist is wrapped in a new Playlist for the base
     * class, and the download status icon text comes from the presenter's loadString of the
     * download string resource.
     */
    constructor(playlist: Playlist?, videoFeaturesView: VideoFeaturesView, detailsAccessibilityIDs: DetailsAccessibilityIDs,
                listener: OnSeasonItemClickListener?,
                presenter: BasePresenter, layout: Layout, selectionType: String, isExpandable: Int, selectedSeasonIndex: Int) : super(Playlist(playlist), videoFeaturesView, false) {
        this.detailsAccessibilityIDs = detailsAccessibilityIDs
        downloadsAccessibilityIDs = DownloadsAccessibilityIDs.createAccessibilityIDs(videoFeaturesView.viewContext)
        downloadsAccessibilityIDs?.statusIcon = presenter.loadString(App.instance.resources.getString(R.string.download))
        this.listener = listener
        this.presenter = presenter
        this.layout = layout
        this.selectionType = selectionType
        this.isExpandable = isExpandable
        this.selectedSeasonIndex = selectedSeasonIndex

        smoothScroller = SmoothScroller(App.instance.applicationContext)
    }

    /**
     * Same setup with a nullable view, IDs and presenter; with no presenter the status icon text
     * falls back to an empty string. It also sets the underlined flag that bind passes to the
     * layout.
     */
    constructor(playlist: Playlist?, videoFeaturesView: VideoFeaturesView?, detailsAccessibilityIDs: DetailsAccessibilityIDs?,
                listener: OnSeasonItemClickListener?,
                presenter: BasePresenter?, layout: Layout, selectionType: String, isExpandable: Int, selectedSeasonIndex: Int,
                underlined: Boolean) : super(Playlist(playlist), videoFeaturesView, false) {
        this.detailsAccessibilityIDs = detailsAccessibilityIDs
        downloadsAccessibilityIDs = DownloadsAccessibilityIDs.createAccessibilityIDs(videoFeaturesView?.viewContext)
        downloadsAccessibilityIDs?.statusIcon = presenter?.loadString(App.instance.resources.getString(R.string.download)) ?: ""
        this.listener = listener
        this.presenter = presenter
        this.layout = layout
        this.selectionType = selectionType
        this.isExpandable = isExpandable
        this.selectedSeasonIndex = selectedSeasonIndex

        smoothScroller = SmoothScroller(App.instance.applicationContext)
        this.underlined = underlined
    }

    private lateinit var layout: Layout
    private lateinit var selectionType: String
    private var isExpandable: Int = 0
    private var presenter: BasePresenter? = null
    private var listener: OnSeasonItemClickListener? = null
    /**
     * Written on each onCreateViewHolder call and read by every holder's bind, so the image resize
     * uses the size of the most recently created row.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var detailsAccessibilityIDs: DetailsAccessibilityIDs? = null
    private var downloadsAccessibilityIDs: DownloadsAccessibilityIDs? = null
    /**
     * Index into playlistContent of the highlighted row; row clicks update it and selectedSeason
     * reads from it.
     */
    private var selectedSeasonIndex: Int = 0
    private var underlined: Boolean = false

    private lateinit var smoothScroller: RecyclerView.SmoothScroller

    // Scrolls so that the target item ends up centred in the list
    private class SmoothScroller : LinearSmoothScroller {
        constructor(context: Context?) : super(context)

        /**
         * Ignores snapPreference and returns the shift that puts the view's centre on the box's
         * centre, e.g. box 0..1000 and view 100..300 give 500 - 200 = 300.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val displayMetrics = DisplayMetrics()
        val windowManager = parent.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        windowManager?.getDisplay(parent.context)?.getRealMetrics(displayMetrics)
        // Converts the layout's spacing from dp to pixels with the display's density, e.g. 12dp at
        // density 2 gives 24px.
        val horizontalSpacePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layout.elementHorizontalSpacing.toFloat(), displayMetrics).toInt()

        // Uses the parent's measured width when it has one, else the full display width. Example:
        // 1080px over 3 columns minus 24px spacing gives 336.
        width = (if (parent.measuredWidth > 0) (parent.measuredWidth / layout.columns) - horizontalSpacePixels else (displayMetrics.widthPixels / layout.columns) - horizontalSpacePixels).toInt()

        // With an aspect ratio of 1.5, a width of 336 gives a height of 224.
        height = (width / layout.assetsFormatRatio).toInt()

        // Number and title selection types, matched ignoring case, get the compact row; any other
        // type gets the image row.
        val viewHolder  = if (selectionType.equals(parent.resources.getString(R.string.season_selection_type_number), true) ||
                            selectionType.equals(parent.resources.getString(R.string.season_selection_type_title), true)) {
            val binding = ListItemSeasonCompactBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // Compact rows take the computed width and a third of the spacing as margin on each
            // side.
            binding.root.layoutParams.width = width
            (binding.root.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart = horizontalSpacePixels / 3
            (binding.root.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = horizontalSpacePixels / 3
            ViewHolder(binding)
        } else {
            val binding = ListItemSeasonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // Tablets grow both sizes by half, 336x224 to 504x336. The growth does not compound
            // because both values are recomputed from scratch above on each call.
            if (App.isTablet) {
                height += height / 2
                width += width / 2
            }
            binding.seasonImage.layoutParams.height = height
            binding.seasonImage.setAspectRatio(layout.assetsFormatRatio)
            (binding.root.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = horizontalSpacePixels / 2

            // The info container takes a fraction of the row width, e.g. 0.5 of 504 gives 252.
            binding.seasonInfoContainerLl.layoutParams.width = (width * layout.assetDescriptionSize).roundToInt()

            ViewHolder(binding)
        }

        // The base class receives the built holder to finish its own setup.
        return super.onCreateViewHolder(parent, viewType, viewHolder)
    }

    override fun onBindViewHolder(holder: SeasonsAdapter.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The base bind runs first, then the data binding fills the row from the item at this
        // position.
        holder.bind(playlistContent[position])
    }

    override fun onPlaylistItemDataStateChanged(
        videoFeaturesView: VideoFeatureView?,
        holder: ViewHolder,
        playlistItemData: Contents
    ) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        // Rebinding after the base handles a state change brings the whole row, including its
        // download status, up to date.
        holder.bind(playlistItemData)
    }

    override fun getItemCount(): Int {
        return playlistContent.size
    }

    /**
     * Reads the entry at the current selection index, which follows row clicks.
     */
    val selectedSeason
        get() = playlistContent[selectedSeasonIndex]

    /**
     * Inner class so bind can read the adapter's selection, sizes, presenter and listener
     * directly.
     */
    inner class ViewHolder(private val binding: ViewDataBinding) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(binding.root) {

        init {
            // The download callback looks up the position when tapped, and only calls the listener
            // for a position still inside the list.
            setupDownloadStatusLayout(null, videoFeaturesView, AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDetailsDownloadLayoutStatusHandler(),
                {
                    val position = adapterPosition
                    if (position in playlistContent.indices) {
                        listener?.onDownloadSeasonItemClicked(playlistContent[position])
                    }
                },
                downloadsAccessibilityIDs)
        }

        fun bind(content: Contents?) {
            binding.setVariable(BR.item, content)
            binding.setVariable(BR.presenter, presenter)
            // A row is expanded only when expansion is turned on (non-zero) and the row is the
            // selected one.
            binding.setVariable(BR.isExpanded, isExpandable != 0 && adapterPosition == selectedSeasonIndex)
            binding.setVariable(BR.isSelected, adapterPosition == selectedSeasonIndex)
            binding.setVariable(BR.selectionType, selectionType)
            // The metadata sits inside the row only when the layout's position equals "inside",
            // ignoring case.
            binding.setVariable(BR.metadataPositionInside, layout.metadataPosition != null && layout.metadataPosition.equals("inside", true))
            binding.setVariable(BR.isUnderlined, underlined)
            binding.setVariable(BR.accessibilityIDs, detailsAccessibilityIDs)

            binding.root.isSelected = adapterPosition == selectedSeasonIndex

            val imageURL = content?.image?.imageUrl

            // An empty or missing resize URL is swapped for a non-empty string, since Picasso
            // rejects an empty path.
            val imageUrl = ImageUtils.getResizeImageUrl(imageURL, width, height, layout.imageResizeType)?.takeIf { it.isNotEmpty() } ?: "not empty :P"
            (binding.root.findViewById<View>(R.id.season_image) as? ImageView)?.let {
                Picasso.get().load(imageUrl).into(it)
            }

            binding.root.setOnClickListener {
                // Ignores taps on a row that has left the adapter or is already selected, so no
                // rebinds or listener calls happen.
                if (adapterPosition == RecyclerView.NO_POSITION || selectedSeasonIndex == adapterPosition)
                    return@setOnClickListener

                val prevSelectedIndex = selectedSeasonIndex
                // The index changes before the listener runs, and the old and new rows are
                // rebound so their highlight follows it.
                selectedSeasonIndex = adapterPosition
                notifyItemChanged(prevSelectedIndex)
                notifyItemChanged(selectedSeasonIndex)
                // The listener receives the shared centring scroller so it can bring the newly
                // selected row to the middle of the list.
                listener?.onLoadSeasonItemClicked(playlistContent[adapterPosition], adapterPosition, this@SeasonsAdapter.smoothScroller)
            }
            // The share icon is wired only for the playlist selection type, matched ignoring case.
            if (selectionType.equals(binding.root.resources.getString(R.string.season_selection_type_playlist), true)) {
                binding.root.findViewById<View>(R.id.share_icon_tv).setOnClickListener {
                    val position = adapterPosition
                    if (position in playlistContent.indices) {
                        listener?.onShareSeasonItemClicked(playlistContent[position])
                    }
                }
            }

            // The download status is refreshed last, after the item's own values are bound.
            onBindDownloadStatusLayout(content)
        }
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks it
     * needs.
     */
    interface OnSeasonItemClickListener {
        fun onLoadSeasonItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {}
        fun onLoadSeasonAItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {}
        fun onShareSeasonItemClicked(content: Contents?) {}
        fun onDownloadSeasonItemClicked(content: Contents?) {}
    }
}
