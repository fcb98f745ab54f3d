/*
 * Maps adapter positions onto three kinds of cell (header, "view all" and content item) and sizes,
 * styles and fills the content cells from the carousel's configuration. getItemViewType and
 * itemIndex both read addHeader, viewAll and isInfinite, and must agree on where each cell sits.
 * The base AppVideoFeaturesRecyclerViewAdapter is given the playlist index of each content cell,
 * while highlighting works on adapter positions. Item size is computed from the RecyclerView's
 * width at construction and on every update, then applied at bind time. Bookmarks are a snapshot
 * from the local user repository, taken at the same two moments.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.Date
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.repositories.local.UserRepositoryImpl
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter.ViewHolder
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.utils.ImageUtils
import uk.brinerix.template.widgets.utils.MathUtils
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.utils.ResourcesUtils
import uk.brinerix.template.widgets.widgets.adapters.holders.CarouselItemViewHolder
import uk.brinerix.template.widgets.widgets.adapters.holders.CarouselViewAllViewHolder

/**
 * The items of a grid carousel: the playlist's contents, with an optional "view all" cell (first
 * or last) and an optional header cell before everything (a hero image, option_image).
 *
 * Each item is sized from the carousel's width: width / columns (rounded in a vertical grid) less
 * the horizontal spacing, and height width / imageRatio. A pager carousel snaps one item at a
 * time; an infinite one repeats its items without end.
 */
class GridCarouselAdapter(
    override var context: Context,
    playlist: Playlist?,
    videoFeaturesView: VideoFeaturesView?,
    private var layout: Int,
    private var placeholder: Int,
    viewAllPosition: Int,
    private var viewAllTextColor: Int,
    private var insideTitleTextColor: Int,
    private var insideSubtitleTextColor: Int,
    private var viewAllTextSize: Float,
    private var insideTitleTextSize: Float,
    private var viewAllText: String,
    private var bookmarkHeight: Float,
    private var orientation: Int,
    private var columns: Float,
    private var imageRatio: Float,
    private var onItemClickedListener: CarouselItemViewHolder.OnCarouselItemItemClickedListener,
    private var onViewAllClickedListener: CarouselViewAllViewHolder.OnCarouselViewAllClickedListener,
    private var horizontalSpacing: Int,
    private var insideTitleBackground: Int,
    private var belowTitleBackground: Int,
    private var bookmarkColor: Int,
    private var displayImageLoader: Boolean,
    private var viewAllBackgroundColor: Int,
    private var displayBookmarks: Boolean,
    private var displayAssetTitle: Boolean,
    private var displayAssetRating: Boolean,
    private var displayMetadataBellow: Boolean,
    private var displayDeleteButton: Boolean,
    private var scaleType: String,
    private var recyclerView: RecyclerView?,
    private val isPager: Boolean,
    private val isInfinite: Boolean,
    private val itemBackgroundColor: Int,
    private var widgetAccessibilityIDs: WidgetAccessibilityIDs?,
    private val addHeader: Boolean
) : AppVideoFeaturesRecyclerViewAdapter<Contents, PlaylistData<Contents>, ViewHolder<Contents>>(
    playlist ?: Playlist(),
    videoFeaturesView,
    false
) {
    /** -1 none, 1 first, 2 last; 3 (next to the title) is drawn by the carousel, not here. */
    private var viewAll: Int = toCellPosition(viewAllPosition)
    // Adapter position drawn in the primary colour; NO_POSITION highlights nothing.
    private var selectedPosition = RecyclerView.NO_POSITION
    // Refreshed only by update, so progress saved after that shows only after the next update.
    private var bookmarks: List<Bookmark>? = UserRepositoryImpl().getAllBookmarks()
    // itemWidth and itemHeight stay 0 until computeItemSize sees a positive column count and image
    // ratio; each keeps its old value when its divisor is not positive.
    private var itemWidth = 0
    private var itemHeight = 0
    private var rootView: View? = null

    // The size must exist before the first bind, since every cell reads it. The snap helper is
    // attached only here, not in update, so isPager applies once per adapter. attachToRecyclerView
    // throws if the RecyclerView already has a fling listener.
    init {
        computeItemSize()
        if (isPager) recyclerView?.let { PagerSnapHelper().attachToRecyclerView(it) }
    }

    /**
     * Replaces the whole configuration, as the constructor takes it.
     */
    fun update(
        context: Context,
        playlist: Playlist?,
        videoFeaturesView: VideoFeaturesView?,
        layout: Int,
        placeholder: Int,
        viewAllPosition: Int,
        viewAllTextColor: Int,
        insideTitleTextColor: Int,
        insideSubtitleTextColor: Int,
        viewAllTextSize: Float,
        insideTitleTextSize: Float,
        viewAllText: String,
        bookmarkHeight: Float,
        orientation: Int,
        columns: Float,
        imageRatio: Float,
        onItemClickedListener: CarouselItemViewHolder.OnCarouselItemItemClickedListener,
        onViewAllClickedListener: CarouselViewAllViewHolder.OnCarouselViewAllClickedListener,
        horizontalSpacing: Int,
        insideTitleBackground: Int,
        belowTitleBackground: Int,
        bookmarkColor: Int,
        displayImageLoader: Boolean,
        viewAllBackgroundColor: Int,
        displayBookmarks: Boolean,
        displayAssetTitle: Boolean,
        displayAssetRating: Boolean,
        displayMetadataBellow: Boolean,
        displayDeleteButton: Boolean,
        scaleType: String,
        recyclerView: RecyclerView,
        widgetAccessibilityIDs: WidgetAccessibilityIDs?
    ) {
        // isPager, isInfinite, addHeader and itemBackgroundColor are fixed at construction and
        // cannot change here; the playlist goes through the base adapter's updatePlaylist.
        this.context = context
        this.videoFeaturesView = videoFeaturesView
        updatePlaylist(playlist)
        this.layout = layout
        this.placeholder = placeholder
        this.viewAll = toCellPosition(viewAllPosition)
        this.viewAllTextColor = viewAllTextColor
        this.insideTitleTextColor = insideTitleTextColor
        this.insideSubtitleTextColor = insideSubtitleTextColor
        this.viewAllTextSize = viewAllTextSize
        this.insideTitleTextSize = insideTitleTextSize
        this.viewAllText = viewAllText
        this.bookmarkHeight = bookmarkHeight
        this.orientation = orientation
        this.columns = columns
        this.imageRatio = imageRatio
        this.onItemClickedListener = onItemClickedListener
        this.onViewAllClickedListener = onViewAllClickedListener
        this.horizontalSpacing = horizontalSpacing
        this.insideTitleBackground = insideTitleBackground
        this.belowTitleBackground = belowTitleBackground
        this.bookmarkColor = bookmarkColor
        this.displayImageLoader = displayImageLoader
        this.viewAllBackgroundColor = viewAllBackgroundColor
        this.displayBookmarks = displayBookmarks
        this.displayAssetTitle = displayAssetTitle
        this.displayAssetRating = displayAssetRating
        this.displayMetadataBellow = displayMetadataBellow
        this.displayDeleteButton = displayDeleteButton
        this.scaleType = scaleType
        this.recyclerView = recyclerView
        this.widgetAccessibilityIDs = widgetAccessibilityIDs
        // Bookmarks and size are refreshed before the full rebind, so every cell is bound with the
        // new values.
        bookmarks = UserRepositoryImpl().getAllBookmarks()
        computeItemSize()
        notifyDataSetChanged()
    }

    // Values from the last computeItemSize, for callers that size the carousel around its items.
    fun getItemWidth(): Int = itemWidth

    fun getItemHeight(): Int = itemHeight

    /**
     * Needed by carousels that reach views outside their list from their items.
     */
    fun setRootView(rootView: View?) {
        this.rootView = rootView
    }

    /**
     * Highlights the item at that adapter position, and no other.
     */
    fun selectItem(position: Int) {
        // Only the old and the new cell are rebound, and a negative position just clears the
        // highlight. In an infinite carousel this is an adapter position, so only that one copy of
        // a repeated item lights up.
        val previousPosition = selectedPosition
        selectedPosition = position
        if (previousPosition >= 0) notifyItemChanged(previousPosition)
        if (position >= 0) notifyItemChanged(position)
    }

    private fun computeItemSize() {
        // The carousel's width once laid out, else the screen's.
        val width = recyclerView?.width?.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        // A vertical grid rounds to whole columns, while a horizontal row may show a fraction.
        // Example: width 1080, columns 2.5 and spacing 16 give 432 − 16 = 416 px, and imageRatio
        // 1.6 then gives a height of 260. Vertically, 2.6 columns round to 3 and give 360 − 16 =
        // 344.
        val carouselColumns = if (orientation == ORIENTATION_HORIZONTAL) columns else columns.roundToInt().toFloat()
        if (carouselColumns > 0) itemWidth = (width / carouselColumns).toInt() - horizontalSpacing
        if (imageRatio > 0) itemHeight = (itemWidth / imageRatio).toInt()
    }

    private val headerCount get() = if (addHeader) 1 else 0

    // Read from the base adapter's playlist on every call, so counts follow updatePlaylist without
    // keeping a copy.
    private val contentSize get() = playlistContent.size

    /**
     * Cells other than the items: the header and the "view all" cell.
     */
    private val extraCount get() = headerCount + if (viewAll == -1) 0 else 1

    // An infinite carousel reports Int.MAX_VALUE cells and drops the header and view-all cells;
    // with no content it falls back to the finite count, which is then only those extra cells.
    override fun getItemCount(): Int =
        if (isInfinite && contentSize > 0) Int.MAX_VALUE else contentSize + extraCount

    override fun getItemViewType(position: Int): Int {
        if (isInfinite && contentSize > 0) return TYPE_ITEM
        // Example with a header, view-all last and 5 items: 0 is the header, 1–5 are items, and 6
        // (cell 5 == contentSize) is view all, giving 7 cells.
        if (addHeader && position == 0) return TYPE_HEADER
        val cell = position - headerCount
        return when {
            viewAll == VIEW_ALL_FIRST && cell == 0 -> TYPE_VIEW_ALL
            viewAll == VIEW_ALL_LAST && cell == contentSize -> TYPE_VIEW_ALL
            else -> TYPE_ITEM
        }
    }

    /**
     * The playlist index of the item at an adapter position.
     */
    private fun itemIndex(position: Int): Int {
        // Examples: infinite with 5 items, position 12 gives index 2. Finite with a header and
        // view-all first, position 2 gives 2 − 1 − 1 = 0. Only item cells reach this, so header
        // and view-all positions never produce an index.
        if (isInfinite && contentSize > 0) return position % contentSize
        return position - headerCount - if (viewAll == VIEW_ALL_FIRST) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<Contents> {
        val inflater = LayoutInflater.from(parent.context)
        val holder: ViewHolder<Contents> = when (viewType) {
            TYPE_ITEM -> CarouselItemViewHolder(inflater.inflate(layout, parent, false), onItemClickedListener, viewAll)
            TYPE_VIEW_ALL -> CarouselViewAllViewHolder(
                inflater.inflate(R.layout.list_item_carousel_view_all, parent, false), onViewAllClickedListener
            )
            // Distinct view types keep separate recycled pools, so a header holder is never
            // rebound as an item.
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.list_item_carousel_header, parent, false))
            else -> throw RuntimeException("there is no type that matches the type $viewType")
        }
        // The base adapter receives the holder already built; the throw above is reached only if a
        // type from getItemViewType has no branch here.
        return super.onCreateViewHolder(parent, viewType, holder)
    }

    override fun onBindViewHolder(holder: ViewHolder<Contents>, position: Int) {
        // Header holders match neither branch and keep their inflated content.
        when (holder) {
            is CarouselItemViewHolder -> {
                val index = itemIndex(position)
                // The base adapter is bound with the playlist index, while bindItem gets the
                // adapter position for the highlight. getOrNull turns an out-of-range index into
                // null content, which binds empty texts instead of throwing.
                super.onBindViewHolder(holder, index)
                bindItem(holder, playlistContent.getOrNull(index), position)
            }
            is CarouselViewAllViewHolder -> bindViewAll(holder)
        }
    }

    private fun bindViewAll(holder: CarouselViewAllViewHolder) {
        holder.title.setTextColor(viewAllTextColor)
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewAllTextSize)
        holder.title.text = viewAllText
        holder.title.contentDescription = widgetAccessibilityIDs?.playlistViewAll
        if (Globals.textViewStyle > 0) holder.title.setTextAppearance(Globals.textViewStyle)
        holder.itemView.setBackgroundColor(viewAllBackgroundColor)
        // Sized like an item so the view-all cell lines up with the items; if layoutParams is
        // still null, the cell keeps its inflated size.
        holder.itemView.layoutParams?.let {
            it.width = itemWidth
            it.height = itemHeight
        }
    }

    private fun bindItem(holder: CarouselItemViewHolder, content: Contents?, position: Int) {
        // Holders are recycled between menu and ordinary items, so every bind resets the size,
        // background and visibility of each part.
        holder.image.layoutParams.width = itemWidth
        holder.image.layoutParams.height = itemHeight
        holder.itemContainerLL.setBackgroundColor(
            if (position == selectedPosition) ContextCompat.getColor(context, R.color.colorPrimary) else itemBackgroundColor
        )
        holder.image.contentDescription = content?.name
        holder.itemContainerLL.contentDescription = widgetAccessibilityIDs?.assetTitle ?: content?.name
        holder.removeButton.visibility = if (displayDeleteButton) View.VISIBLE else View.GONE

        // "menu" items show a menu entry instead of an image.
        if (content?.type.equals("menu", true)) {
            // The early return skips the badge, titles and bookmark, all of which sit inside
            // itemContainer and are hidden with it.
            holder.itemContainer.visibility = View.GONE
            holder.menuContainer.visibility = View.VISIBLE
            holder.menuContainer.layoutParams.width = itemWidth
            holder.menuContainer.layoutParams.height = itemHeight
            holder.menuName.text = content?.name
            loadImage(holder, holder.menuImage, content?.image?.imageUrl)
            return
        }
        holder.itemContainer.visibility = View.VISIBLE
        holder.menuContainer.visibility = View.GONE

        bindBadge(holder, content)
        loadImage(holder, holder.image, content?.image?.imageUrl)

        holder.metadataContainer.setBackgroundColor(insideTitleBackground)
        // A Globals colour of -1 means unset, so the carousel's own colour applies.
        holder.bellowContainer.setBackgroundColor(
            if (Globals.bellowTitleBGColor == -1) belowTitleBackground else Globals.bellowTitleBGColor
        )
        // Both the on-image and below-image text sets are filled every time; the visibility rules
        // further down choose which set shows.
        val subtitle = if (Globals.showGridCarouselItemSubtitle) content?.subtitle ?: "" else ""
        listOf(holder.insideTitle, holder.bellowTitle).forEach {
            it.text = content?.name
            styleText(it, insideTitleTextColor)
        }
        listOf(holder.subTitle, holder.bellowSubtitle).forEach {
            it.text = subtitle
            // An empty subtitle is hidden so it takes no space in the layout.
            it.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
            styleText(it, insideSubtitleTextColor)
        }
        val rating = content?.rating ?: 0f
        // A rating of 0 (or none) hides the view even when ratings are on.
        holder.rating.visibility = if (rating == 0f || !displayAssetRating) View.GONE else View.VISIBLE
        holder.rating.text = MathUtils.getScaledRatingAsString(rating)
        styleText(holder.rating, insideTitleTextColor)

        // The titles go below the image or on it; neither shows when titles are off.
        holder.bellowContainer.visibility = if (displayAssetTitle && displayMetadataBellow) View.VISIBLE else View.GONE
        holder.metadataContainer.visibility = if (displayAssetTitle && !displayMetadataBellow) View.VISIBLE else View.GONE

        // Looked up by asset id in the snapshot; null content or no bookmark gives 0, which hides
        // the bar.
        val bookmark = content?.let { getBookmark(it.id) } ?: 0
        holder.bookmark.progress = bookmark
        holder.bookmark.minimumHeight = bookmarkHeight.toInt()
        ResourcesUtils.changeProgressBarColor(bookmarkColor, holder.bookmark)
        holder.bookmark.visibility = if (displayBookmarks && bookmark > 0) View.VISIBLE else View.GONE
    }

    private fun styleText(textView: android.widget.TextView, color: Int) {
        // All metadata texts share insideTitleTextSize, subtitles and rating included. A positive
        // Globals.textViewStyle is applied last, so its text appearance overrides the colour and
        // size set above wherever the style defines them.
        textView.setTextColor(color)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
        if (Globals.textViewStyle > 0) textView.setTextAppearance(Globals.textViewStyle)
    }

    /**
     * "New" within Globals.spanNew seconds of the content's availability start, else "last
     * chance" within Globals.spanLastChance seconds of its end; none unless both spans are set.
     */
    private fun bindBadge(holder: CarouselItemViewHolder, content: Contents?) {
        holder.badge.visibility = View.GONE
        content ?: return
        // The spans are in seconds and are scaled to milliseconds to compare with Date().time; the
        // availability fields are scaled the same way. Example: spanNew 86400 and a start 3600 s
        // ago give 3,600,000 ≤ 86,400,000, so the new badge shows.
        val spanNew = Globals.spanNew * 1000
        val spanLastChance = Globals.spanLastChance * 1000
        if (spanNew <= 0 || spanLastChance <= 0) return
        val start = ObjectUtils.getLong(content, "availabilityStart") * 1000
        val end = ObjectUtils.getLong(content, "availabilityEnd") * 1000
        val now = Date().time
        // "New" is checked first, so an asset that started recently and is also about to end shows
        // only the new badge.
        if (now >= start && now - start <= spanNew) {
            holder.badge.setImageResource(Globals.badgeNewId)
            holder.badge.visibility = View.VISIBLE
        } else if (end >= now && end - now <= spanLastChance) {
            holder.badge.setImageResource(Globals.badgeLastChanceId)
            holder.badge.visibility = View.VISIBLE
        }
    }

    private fun loadImage(holder: CarouselItemViewHolder, imageView: android.widget.ImageView, url: String?) {
        // The loader shows until Picasso reports success or failure. The URL requests the image at
        // the current cell size, so it depends on computeItemSize having run.
        holder.imageLoader.visibility = if (displayImageLoader) View.VISIBLE else View.GONE
        val resizedUrl = ImageUtils.getResizeImageUrl(url, itemWidth, itemHeight, scaleType)
        Picasso.get().load(resizedUrl)
            .placeholder(placeholder)
            .error(placeholder)
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    holder.imageLoader.visibility = View.GONE
                }

                override fun onError(e: Exception?) {
                    holder.imageLoader.visibility = View.GONE
                }
            })
    }

    /**
     * The bookmark of the asset, 0 when it has none.
     */
    private fun getBookmark(assetId: Int): Int =
        bookmarks?.firstOrNull { it.assetId == assetId }?.bookmark?.toInt() ?: 0

    /**
     * The header cell: a full-width image (option_image) that the host fills.
     */
    private class HeaderViewHolder(itemView: View) : ViewHolder<Contents>(itemView)

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_VIEW_ALL = 1
        private const val TYPE_HEADER = 2
        /**
         * The orientation value that keeps fractional columns; any other value rounds them.
         */
        private const val ORIENTATION_HORIZONTAL = 1
        private const val VIEW_ALL_FIRST = 1
        private const val VIEW_ALL_LAST = 2

        /**
         * Any other value, 3 included, becomes -1, so the list adds no cell for it.
         */
        private fun toCellPosition(viewAllPosition: Int): Int =
            if (viewAllPosition == VIEW_ALL_FIRST || viewAllPosition == VIEW_ALL_LAST) viewAllPosition else -1
    }
}
