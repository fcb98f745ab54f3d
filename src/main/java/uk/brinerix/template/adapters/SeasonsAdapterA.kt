/*
 * Shows seasons as a row of fixed-size cards, binding each Contents from playlistContent and
 * handing clicks to the listener. onCreateViewHolder works out the card width and height from the
 * parent width, column count, spacing and aspect ratio, and stores them in fields that bind later
 * reads to size the image request. selectedSeasonIndex is read by onBindViewHolder and bind to
 * highlight a card, and a card click changes it. The RecyclerView captured on attach drives
 * scrollToPosition, and one smooth scroller is built up front and passed to the listener with each
 * season click.
 */
package uk.brinerix.template.adapters

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemSeasonABinding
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

class SeasonsAdapterA(
    playlist: Playlist?, videoFeaturesView: VideoFeaturesView?,
    private var detailsAccessibilityIDs: DetailsAccessibilityIDs?,
    private val listener: SeasonsAdapter.OnSeasonItemClickListener?,
    private val presenter: BasePresenter?, private val layout: Layout,
    private val selectionType: String, private val isExpandable: Int, private var selectedSeasonIndex: Int, private val underlined: Boolean
) :
    AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, SeasonsAdapterA.ViewHolder>(
        Playlist(playlist), videoFeaturesView, false) {

    // VARS
    private var recyclerView: RecyclerView? = null
    // SIZE
    private var width = 0
    /**
     * width and height are shared by every holder and overwritten on each onCreateViewHolder call,
     * so bind always sizes images from the most recent calculation, tablet enlargement included.
     */
    private var height = 0
    // APPIUM
    private val downloadsAccessibilityIDs: DownloadsAccessibilityIDs?
    private val smoothScroller: RecyclerView.SmoothScroller


    init {

        // APPIUM
        downloadsAccessibilityIDs = DownloadsAccessibilityIDs.createAccessibilityIDs(
            videoFeaturesView?.viewContext
        )
        // Falls back to an empty label when there is no presenter or it returns null.
        downloadsAccessibilityIDs?.statusIcon = presenter?.loadString(App.getInstance().getResources()
            .getString(R.string.download)) ?: ""

        // Built once and reused, so every season click hands the listener the same scroller
        // instance.
        smoothScroller = SeasonsAdapterASmoothScroller(App.getInstance().applicationContext)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so scrollToPosition can reach the layout manager; before attachment that call does
        // nothing.
        this.recyclerView = recyclerView
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val metrics = DisplayMetrics()
        val windowManager = parent.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // If no window manager or display is found, metrics keeps the zeroed fields of a new
        // DisplayMetrics, so the dp margin and the fallback width both come out as zero.
        windowManager?.getDisplay(parent.context)?.getRealMetrics(metrics)

        // SIZE
        val horizontalMarginPx: Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layout.elementHorizontalSpacing.toFloat(), metrics).toInt()
        // Example: a parent 1080 px wide, 3 columns and 16 dp spacing at density 2.625 (42 px)
        // give 1080 / 3 - 42 = 318 px; with a ratio of 1.5, height becomes 212 px.
        width = ((if (parent.measuredWidth > 0) parent.measuredWidth else metrics.widthPixels) / layout.columns).toInt() - horizontalMarginPx
        height = (width / layout.assetsFormatRatio).toInt()

        // VIEW ITEM
        val binding = ListItemSeasonABinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val viewHolder = ViewHolder(binding)

        if (App.isTablet) {
            // Runs after the base size is known but before it is applied, so tablets get half as
            // much again (318 becomes 477, 212 becomes 318), and bind requests images at this
            // enlarged size.
            height += height.div(2)
            width += width.div(2)
        }
        binding.seasonImage.layoutParams.height = height
        binding.seasonImage.aspectRatio = layout.assetsFormatRatio.toFloat()
        binding.seasonsBorderBgContainer.layoutParams.width = width
        binding.seasonsBorderBgContainer.layoutParams.height = height

        (binding.root.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = (horizontalMarginPx / 2)
        // Example: with assetDescriptionSize 0.5 and width 477, the info column is 238.5, which
        // rounds to 239 px.
        binding.seasonInfoContainerLl.layoutParams.width = (width * layout.assetDescriptionSize).roundToInt()

        return super.onCreateViewHolder(parent, viewType, viewHolder)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bind(playlistContent[position])
        // The selected and unselected border drawables are picked by position on every bind, so a
        // recycled holder never keeps a stale highlight.
        holder.binding.seasonsBorderBgContainer.background = if (selectedSeasonIndex == position) AppCompatResources.getDrawable(holder.itemView.context,
            R.drawable.episode_g_selected) else AppCompatResources.getDrawable(holder.itemView.context, R.drawable.episode_g_unselected)
    }


    override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: ViewHolder, playlistItemData: Contents) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        // Rebinding refreshes the card fields and download status when the base class reports a
        // change for this item.
        holder.bind(playlistItemData)
    }

    override fun getItemCount(): Int {
        return playlistContent.size
    }


    fun scrollToPosition(position: Int) {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, -(recyclerView?.computeHorizontalScrollOffset() ?: 0))
    }

    val selectedSeason: Contents?
        get() = playlistContent[selectedSeasonIndex]


    private inner class SeasonsAdapterASmoothScroller(context: Context?) : LinearSmoothScroller(context) {

        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_START
        }

        override fun onTargetFound(targetView: View, state: RecyclerView.State, action: RecyclerView.SmoothScroller.Action) {
            // The square root of the squared distance is its magnitude, e.g. a dx of -300 gives
            // 300.
            val viewSize: Int = abs(
                sqrt(
                    (calculateDxToMakeVisible(targetView, SNAP_TO_START) * calculateDxToMakeVisible(targetView, SNAP_TO_START)).toDouble())
            .roundToInt())

            val time = calculateTimeForDeceleration(viewSize)
            // A target already at the start needs a distance of 0, which gives a time of 0, so no
            // scroll action is issued.
            if (time > 0) {
                // The dx is negated because calculateDxToMakeVisible returns how far the view must
                // move, and the list scrolls the opposite way; this keeps the target's start
                // against the list start.
                action.update(-calculateDxToMakeVisible(targetView, SNAP_TO_START), 0, time, mDecelerateInterpolator)
            }
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            // Doubles the time spent per pixel. At 420 dpi this is about 0.119 ms/px, so 300 px
            // takes 36 ms of linear scrolling, or about 108 ms once converted to deceleration
            // time.
            return 50f / displayMetrics!!.densityDpi // Default is 25f / displayMetrics.densityDpi.
        }
    }

    inner class ViewHolder(val binding: ListItemSeasonABinding):
        AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(binding.root) {

        init {

            setupDownloadStatusLayout(null, this@SeasonsAdapterA.videoFeaturesView,
                AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDetailsDownloadLayoutStatusHandler(),
                 {

                     // The position is read at tap time and range-checked, because a detached
                     // holder reports NO_POSITION (-1).
                     val position = adapterPosition
                     if (position in playlistContent.indices) {
                         listener?.onDownloadSeasonItemClicked(playlistContent[position])
                     }

                 }, downloadsAccessibilityIDs
            )
        }


        fun bind(content: Contents?) {

            binding.content = content
            binding.presenter = presenter
            // Expanded only when expansion is enabled (any non-zero value) and this card is the
            // selected one.
            binding.isExpanded = isExpandable != 0 && adapterPosition == selectedSeasonIndex
            binding.isSelected = adapterPosition == selectedSeasonIndex
            binding.selectionType = selectionType
            // Only the value "none", in any case, hides the titles; any other value shows them.
            binding.showElementsTitle = !layout.showElementsTitle.equals("none",
                ignoreCase = true)
            binding.metadataPositionInside = layout.metadataPosition.equals("inside",
                ignoreCase = true)
            binding.isUnderlined = underlined
            binding.accessibilityIDs = detailsAccessibilityIDs

            binding.root.isSelected = adapterPosition == selectedSeasonIndex

            val resizedUrl = ImageUtils.getResizeImageUrl(content?.image?.imageUrl, width, height, layout.imageResizeType)

            // When the resize helper returns an empty URL, no image load is started.
            if (resizedUrl.isNotEmpty())
                Picasso.get().load(resizedUrl).into(binding.seasonImage)

            binding.root.setOnClickListener {

                // Taps on a detached card or on the season already selected are ignored; otherwise
                // the new index is stored before the listener is told.
                if (adapterPosition == RecyclerView.NO_POSITION || selectedSeasonIndex == adapterPosition) return@setOnClickListener
                selectedSeasonIndex = adapterPosition
                listener?.onLoadSeasonAItemClicked(playlistContent[adapterPosition], adapterPosition, smoothScroller)
            }

            // The share handler is attached only when the selection type matches the playlist
            // string resource.
            if (selectionType.equals(binding.root.resources.getString(R.string.season_selection_type_playlist),
                    ignoreCase = true)) {

                binding.shareIconTv.setOnClickListener {

                    val position = adapterPosition
                    if (position in playlistContent.indices) {
                        listener?.onShareSeasonItemClicked(playlistContent[position])
                    }
                }
            }

            // Brings the download status layout set up in init in line with this content.
            onBindDownloadStatusLayout(content)
        }
    }
}
