/*
 * Adapts a playlist into carousel tiles, with an optional "view all" tile at the start or end of
 * the list. The constructor and update() size items from the enclosing carousel's width, column
 * count and image ratio, then redo that sizing once after the next layout pass. onCreateViewHolder
 * records the usable width, and onBindViewHolder uses it to give each position a size in a
 * repeating five-item pattern. populate() then fills either a content or menu tile or the "view
 * all" tile. Shared state here includes itemWidth/itemHeight, viewAll, selectedPosition, the
 * cached bookmarks and rootView. rootView must be set through setRootView before menu tiles are
 * bound, or the logo and search header is never shown.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.util.Date

import kotlin.math.roundToInt

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.extensions.getScreenWidth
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
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

/**
 * The constructor wraps the incoming playlist in a new Playlist for the base adapter and keeps
 * every display setting in a mutable property. Those properties are read at bind time, so update()
 * can reconfigure an adapter that is already attached.
 */
class MultiItemAdapter(

    override var context: Context, playlist: Playlist?, videoFeaturesView: VideoFeaturesView?,
    private var layout: Int,
    internal var placeholder: Int,
    viewAllPosition: Int,

    private var viewAllTextColor: Int,
    private var insideTitleTextColor: Int,
    private var insideSubtitleTextColor: Int,
    private var viewAllTextSize: Float,
    private var insideTitleTextSize: Float,
    private var viewAllText: String?,
    private var bookMarkHeight: Float,
    private var orientation: Int,
    private var columns: Float,
    private var imageRatio: Float,
    private var onItemClickedListener: CarouselItemViewHolder.OnCarouselItemItemClickedListener,
    private var onViewAllClickedListener: CarouselViewAllViewHolder.OnCarouselViewAllClickedListener,
    private var horizontalSpacing: Int,
    private var insideTitleBackground: Int,
    private var bookmarkColor: Int,
    private var displayImageLoader: Boolean,
    private var viewAllBackgroudColor: Int,
    private var displayBookmarks: Boolean,
    private var displayAssetTitle: Boolean,
    private var displayAssetRating: Boolean,
    private var displayMetadataBellow: Boolean,
    private var scaleType: String?,
    internal var recyclerView: RecyclerView?,
    private var multiItemLayoutType: Int,
    private var widgetAccessibilityIDs: WidgetAccessibilityIDs,
) : AppVideoFeaturesRecyclerViewAdapter<Contents, Playlist, ViewHolder<Contents>>(
    Playlist(playlist),
    videoFeaturesView,
    false
) {
    // Used to toggle the background color
    private var selectedPosition: Int = -2

    // Position of the "view all" item: -1 none, 1 at the beginning, 2 at the end
    private var viewAll: Int = 0

    // Loaded from UserRepositoryImpl in init and in update() only, so bookmark changes made later
    // are not seen until the next update(). getBookmark scans this list, and a null list yields 0
    // progress for every asset.
    private var bookmarks: List<Bookmark?>? = null

    // Read once at construction; onCreateViewHolder halves the parent width on tablets.
    private val isTablet: Boolean = App.isTablet
    // Set in onCreateViewHolder from the parent's measured width and read by onBindViewHolder. It
    // is 0 until the first holder is created.
    private var recyclerViewWidth = 0
    // Column-based item size from the init, update() or layout-listener calculation. It sizes menu
    // tiles, the tablet logo and the metadata overlay, not the per-position tiles sized in
    // onBindViewHolder.
    internal var itemWidth = 0
    internal var itemHeight = 0
    // Only when this view's id is R.id.grid_carousel does populate show or hide the logo, search
    // icon and gradient header inside it.
    private var rootView: View? = null

    init {
        // A value of 3 is stored as -1, meaning no "view all" tile. Any other value is stored
        // unchanged, and getItemCount reserves an extra slot for every value other than -1.
        if (viewAllPosition == 3) {
            viewAll = -1
        } else {
            viewAll = viewAllPosition
        }

        // Snapshot of the stored bookmarks, used later for the progress bars.
        bookmarks = UserRepositoryImpl().getAllBookmarks()

        // screenWidth is the fallback width. It stays null when the service is not a
        // WindowManager, and then itemWidth keeps its previous value, 0 on first construction.
        val manager = context.getSystemService(Context.WINDOW_SERVICE)
        val screenWidth = if (manager is WindowManager) {
            manager.getScreenWidth()
        } else {
            null
        }

        // The ancestor four parents above the RecyclerView is expected to be the carousel. Its
        // measured width replaces the screen width only when it is a GridCarousel that has already
        // been measured, which is judged by measuredHeight > 0.
        if ((recyclerView?.parent?.parent?.parent?.parent == null).not()) {
            val gridCarousel = recyclerView?.parent?.parent?.parent?.parent
            var width: Int? = screenWidth

            if (gridCarousel is GridCarousel && gridCarousel.measuredHeight > 0) {
                width = gridCarousel.measuredWidth
            }

            // Orientation 1 keeps fractional columns, so 2.5 columns leaves a partly visible tile.
            // Any other orientation rounds with roundToInt, so 2.5 becomes 3. Example: width 1080,
            // 2.5 columns, spacing 16 gives itemWidth 1080/2.5 - 16 = 416.
            val carouselColumns = if (orientation == 1) {
                columns
            } else {
                columns.roundToInt().toFloat()
            }

            width?.let {
                itemWidth = (it / carouselColumns).toInt() - horizontalSpacing
            }
            // Computed even when no width was found, from whatever itemWidth already holds. With
            // ratio 16/9 the example gives 416 / 1.778 = 234.
            itemHeight = (itemWidth / imageRatio).toInt()
        }

        // Recomputes the item size once the carousel has been laid out
        recyclerView?.viewTreeObserver?.apply {
            // One-shot listener: it removes itself before doing anything else, so later layout
            // passes do not run it again. notifyDataSetChanged rebinds the visible items so they
            // pick up the recomputed itemWidth/itemHeight.
            this.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    val carouselParent =
                        recyclerView?.parent?.parent?.parent?.parent
                    if (carouselParent != null) {
                        val gridCarousel = recyclerView?.parent?.parent?.parent?.parent
                        var width: Int? = screenWidth

                        if (gridCarousel is GridCarousel && gridCarousel.measuredHeight > 0) {
                            width = gridCarousel.measuredWidth
                        }

                        val carouselColumns = if (orientation == 1) {
                            columns
                        } else {
                            columns.roundToInt().toFloat()
                        }

                        width?.let {
                            itemWidth = (it / carouselColumns).toInt() - horizontalSpacing
                        }
                        itemHeight = (itemWidth / imageRatio).toInt()

                        notifyDataSetChanged()
                    }
                }

            }
            )
        }
    }

    // Reassigns every setting the constructor takes, replaces the playlist through updatePlaylist
    // and reloads bookmarks. It then repeats the immediate size calculation and registers another
    // one-shot layout listener. layout is read only in onCreateViewHolder, so a new layout id
    // reaches only holders created after this call.
    fun update(
        context: Context, playlist: Playlist?, videoFeaturesView: VideoFeaturesView?,
        layout: Int,
        placeholder: Int,
        viewAllPosition: Int,

        viewAllTextColor: Int,
        insideTitleTextColor: Int,
        insideSubtitleTextColor: Int,
        viewAllTextSize: Float,
        insideTitleTextSize: Float,
        viewAllText: String?,
        bookMarkHeight: Float,
        orientation: Int,
        columns: Float,
        imageRatio: Float,
        onItemClickedListener: CarouselItemViewHolder.OnCarouselItemItemClickedListener,
        onViewAllClickedListener: CarouselViewAllViewHolder.OnCarouselViewAllClickedListener,
        horizontalSpacing: Int,
        insideTitleBackground: Int,
        bookmarkColor: Int,
        displayImageLoader: Boolean,
        viewAllBackgroudColor: Int,
        displayBookmarks: Boolean,
        displayAssetTitle: Boolean,
        displayAssetRating: Boolean,
        displayMetadataBellow: Boolean,
        scaleType: String?,
        recyclerView: RecyclerView?,
        multiItemLayoutType: Int,
        widgetAccessibilityIDs: WidgetAccessibilityIDs,
    ) {

        this.context = context
        this.videoFeaturesView = videoFeaturesView
        this.updatePlaylist(playlist)
        this.layout = layout
        this.placeholder = placeholder

        // Same mapping as in init: 3 means no "view all" tile, and anything else is kept as given.
        if (viewAllPosition == 3) {
            this.viewAll = -1
        } else {
            this.viewAll = viewAllPosition
        }

        this.viewAllTextColor = viewAllTextColor
        this.insideTitleTextColor = insideTitleTextColor
        this.insideSubtitleTextColor = insideSubtitleTextColor
        this.viewAllTextSize = viewAllTextSize
        this.insideTitleTextSize = insideTitleTextSize
        this.viewAllText = viewAllText
        this.bookMarkHeight = bookMarkHeight
        this.orientation = orientation
        this.columns = columns
        this.imageRatio = imageRatio
        this.onItemClickedListener = onItemClickedListener
        this.onViewAllClickedListener = onViewAllClickedListener
        this.horizontalSpacing = horizontalSpacing
        this.insideTitleBackground = insideTitleBackground
        this.bookmarkColor = bookmarkColor
        this.displayImageLoader = displayImageLoader
        this.viewAllBackgroudColor = viewAllBackgroudColor
        this.displayBookmarks = displayBookmarks
        this.displayAssetTitle = displayAssetTitle
        this.displayAssetRating = displayAssetRating
        this.displayMetadataBellow = displayMetadataBellow
        this.scaleType = scaleType
        this.recyclerView = recyclerView
        this.multiItemLayoutType = multiItemLayoutType
        this.widgetAccessibilityIDs = widgetAccessibilityIDs


        // Reloaded so bookmark progress reflects the repository at the time of the update.
        bookmarks = UserRepositoryImpl().getAllBookmarks()

        val manager = context.getSystemService(Context.WINDOW_SERVICE)
        val screenWidth = if (manager is WindowManager) {
            manager.getScreenWidth()
        } else {
            null
        }

        // Same as the constructor: the fourth ancestor's measured width wins over the screen width
        // when it is a measured GridCarousel, and the column count is rounded unless orientation
        // is 1.
        if ((recyclerView?.parent?.parent?.parent?.parent == null).not()) {
            val gridCarousel = recyclerView?.parent?.parent?.parent?.parent
            var width: Int? = screenWidth

            if (gridCarousel is GridCarousel && gridCarousel.measuredHeight > 0) {
                width = gridCarousel.measuredWidth
            }

            val carouselColumns = if (orientation == 1) {
                columns
            } else {
                columns.roundToInt().toFloat()
            }

            width?.let {
                itemWidth = (it / carouselColumns).toInt() - horizontalSpacing
            }
            itemHeight = (itemWidth / imageRatio).toInt()
        }

        // Recomputes the item size once the carousel has been laid out
        recyclerView?.viewTreeObserver?.apply {
            this.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    // Inside this listener recyclerView is the update() parameter, which is the
                    // same instance just stored in the field. It was already found non-null by the
                    // safe call that registered the listener.
                    recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (recyclerView.parent.parent.parent.parent != null) {
                        val gridCarousel = recyclerView.parent.parent.parent.parent as ViewGroup

                        var width: Int? = screenWidth

                        if (gridCarousel is GridCarousel && gridCarousel.measuredHeight > 0) {
                            width = gridCarousel.measuredWidth
                        }

                        val carouselColumns = if (orientation == 1) {
                            columns
                        } else {
                            columns.roundToInt().toFloat()
                        }

                        width?.let {
                            itemWidth = (it / carouselColumns).toInt() - horizontalSpacing
                        }
                        itemHeight = (itemWidth / imageRatio).toInt()

                        notifyDataSetChanged()
                    }
                }

            }
            )
        }
    }

    // Creates a holder for one of the two view types and hands it to the base adapter's
    // onCreateViewHolder together with the parent and view type.
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder<Contents> {
        // Example: a parent measured at 1600 px on a tablet gives recyclerViewWidth 800, and 1600
        // on a phone. Every holder creation refreshes this value.
        recyclerViewWidth = parent.measuredWidth / if (isTablet) 2 else 1

        // Item tiles inflate the configurable layout, while the "view all" tile always uses
        // list_item_carousel_view_all. Inflating with attachToRoot false keeps the parent's layout
        // params, which onBindViewHolder then resizes.
        val itemLayoutView = LayoutInflater.from(parent.context).inflate(
            if (viewType == TYPE_ITEM) layout else R.layout.list_item_carousel_view_all,
            parent,
            false
        )

        return super.onCreateViewHolder(
            parent, viewType,
            when (viewType) {
                // Item holders also receive viewAll, the position code of the "view all" tile.
                TYPE_ITEM -> CarouselItemViewHolder(
                    itemLayoutView,
                    onItemClickedListener, viewAll
                )
                TYPE_VIEW_ALL -> CarouselViewAllViewHolder(
                    itemLayoutView,
                    onViewAllClickedListener
                )
                else -> throw RuntimeException(
                    "there is no type that matches the type " + viewType + ". Make sure you are using types correctly"
                )
            }
        )
    }

    // Sizes each tile from recyclerViewWidth, horizontalSpacing and imageRatio using integer
    // division, then calls populate. The base class binds first, then the size is applied, then
    // the content is filled.
    override fun onBindViewHolder(
        holder: ViewHolder<Contents>,
        position: Int,
    ) {
        super.onBindViewHolder(holder, position)

        var widthPx: Int
        var heightPx: Int

        // Layout type 2: every fifth tile (positions 4, 9, …) is full width, and the others are
        // half width. Example with W 1000, spacing 10, ratio 2: half tiles are (1000 - 40) / 2 =
        // 480 wide and 240 high, and position 4 is 1000 - 20 = 980 wide.
        if (multiItemLayoutType == 2) {
            widthPx = recyclerViewWidth
            widthPx =
                (widthPx - (if ((position + 1) % 5 == 0) 2 else 4) * horizontalSpacing) / if ((position + 1) % 5 == 0) 1 else 2

            heightPx = (widthPx / imageRatio).toInt()

            // Here position % 5 is never 0, so tempWidth is always the half width. The wide tile's
            // height is two half-tile heights plus two spacings: 480 / 2 * 2 + 20 = 500 in the
            // example.
            if ((position + 1) % 5 == 0) {
                var tempWidth = recyclerViewWidth
                tempWidth =
                    (tempWidth - (if (position % 5 == 0) 2 else 4) * horizontalSpacing) / if (position % 5 == 0) 1 else 2
                heightPx = (tempWidth / imageRatio * 2 + horizontalSpacing * 2).toInt()
            }

        } else {
            // Other layout types: positions 0, 5, 10, … are full width with height from the ratio.
            // Example with W 1000, spacing 10, ratio 2: position 0 is 980 × 490.
            widthPx = recyclerViewWidth
            widthPx =
                (widthPx - (if (position % 5 == 0) 2 else 4) * horizontalSpacing) / if (position % 5 == 0) 1 else 2

            heightPx = (widthPx / imageRatio).toInt()

            // Half tiles are (1000 - 40) / 2 = 480 wide. Their height is the full tile's height
            // minus two spacings, halved: (980 / 2 - 20) / 2 = 235. That makes two stacked half
            // tiles roughly one full tile high.
            if (position % 5 != 0) {
                var tempWidth = recyclerViewWidth
                tempWidth -= horizontalSpacing * (1 + 1)
                tempWidth /= 1

                var tempHeight = tempWidth / imageRatio
                tempHeight -= horizontalSpacing * (1 + 1)
                tempHeight /= 1 + 1
                heightPx = tempHeight.toInt()
            }
        }

        // The tile and, for content holders, its image view get the same size. The image is then
        // loaded with fit() into that box.
        holder.itemView.layoutParams.width = widthPx
        holder.itemView.layoutParams.height = heightPx

        if (holder is CarouselItemViewHolder) {
            val carouselViewHolder = holder
            carouselViewHolder.image.layoutParams.width = widthPx
            carouselViewHolder.image.layoutParams.height = heightPx
        }

        populate(holder, position)
    }

    // Fills one holder. Content holders go through the menu or regular branch, followed by badges,
    // selection colour, image, titles, rating and bookmark. "View all" holders only get their text
    // styling and background.
    private fun populate(
        viewHolder: RecyclerView.ViewHolder,
        position: Int,
    ) {

        var backgroundColor: Int?

        if (viewHolder is CarouselItemViewHolder) {
            val carouselViewHolder = viewHolder as CarouselItemViewHolder?

            if (viewHolder.itemView.findViewById<View?>(R.id.relative_layout) != null) {
                // -1 in Globals.appBackgroundColor means unset, and the app_background resource is
                // used instead.
                backgroundColor = if (Globals.appBackgroundColor != -1) {
                    Globals.appBackgroundColor
                } else {
                    context.resources.getColor(R.color.app_background, null)
                }

                viewHolder.itemView.findViewById<View>(R.id.relative_layout)
                    .setBackgroundColor(backgroundColor)
            }

            // With the "view all" tile first (viewAll 1), adapter position p shows playlist entry
            // p - 1, because position 0 is the tile. Otherwise the position is used directly.
            val asset =
                this.playlistContent[if (viewAll == 1) position - 1 else position]
            // Case-insensitive match. A null type does not equal "menu" under Kotlin's nullable
            // equals, so such assets take the regular branch.
            if (asset?.type.equals("menu", true)) {
                // The header is built only on tablets and only when rootView is the grid carousel.
                // Each bind of a menu tile repeats this work and adds new one-shot layout
                // listeners.
                if (Globals.isTablet && rootView?.id == R.id.grid_carousel) {

                    val topMenuLogo = rootView?.findViewById<ImageView>(R.id.logo_image)
                    val searchIconContainer =
                        rootView?.findViewById<RelativeLayout>(R.id.search_icon_container)

                    topMenuLogo?.visibility = View.VISIBLE
                    searchIconContainer?.visibility = View.VISIBLE

                    // The logo is one row high and 2.97 times as wide. For example, an itemHeight
                    // of 234 gives a logo width of 694.
                    topMenuLogo?.layoutParams?.height = itemHeight
                    topMenuLogo?.layoutParams?.width = (itemHeight * 2.97f).toInt()
                    topMenuLogo?.setBackgroundColor(context.resources.getColor(R.color.topMenuLogoBGColor, null))

                    topMenuLogo?.viewTreeObserver?.apply {
                        this.addOnGlobalLayoutListener(object :
                            ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // After layout, the logo takes the RecyclerView's measured height,
                                // while its width stays at 2.97 × itemHeight.
                                topMenuLogo.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                                recyclerView?.measuredHeight?.let {
                                    topMenuLogo.layoutParams?.height = it
                                }
                                topMenuLogo.layoutParams?.width = (itemHeight * 2.97f).toInt()
                            }

                        })
                    }

                    // Matches the search container height to the carousel once laid out
                    searchIconContainer?.viewTreeObserver?.apply {
                        this.addOnGlobalLayoutListener(object :
                            ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                searchIconContainer.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                                searchIconContainer.layoutParams?.height = recyclerView?.measuredHeight!!
                                searchIconContainer.layoutParams?.width = itemHeight

                            }

                        })
                    }

                    // Picasso rejects an empty path, which is why a fixed non-empty string
                    // replaces a missing or empty logo URL. The resized URL comes back through the
                    // callback, and placeholder is used for both loading and error.
                    ImageUtils.getResizeImageUrl(topMenuLogo,
                        if (Globals.logoUrl?.isNotEmpty() == true) Globals.logoUrl else "not empty"
                    ) { resizedUrl ->
                        var picasso: RequestCreator? =
                            Picasso.get().load(resizedUrl)
                                .placeholder(placeholder)
                                .error(placeholder)
                        picasso?.into(rootView?.findViewById<View?>(R.id.logo_image) as? ImageView)
                    }

                    val searchIcon = rootView?.findViewById<ImageView>(R.id.search_icon_iv)

                    // Until the layout listener above runs, the search container is a square one
                    // row high.
                    searchIconContainer?.layoutParams?.height = itemHeight
                    searchIconContainer?.layoutParams?.width = itemHeight

                    searchIconContainer?.setBackgroundColor(context.resources.getColor(R.color.topMenuColor, null))
                    searchIcon?.setImageResource(Globals.searchDrawable)

                    // Taps on the search icon are forwarded to the item click listener rather than
                    // handled here.
                    searchIcon?.setOnClickListener {
                        onItemClickedListener.onSearchItemClicked()
                    }

                    rootView?.findViewById<View?>(R.id.search_gradient)?.visibility = View.VISIBLE

                    // Re-applies the logo size and image once the carousel has been laid out
                    recyclerView?.viewTreeObserver?.apply {
                        // Unlike the other listeners, this one unregisters itself only at the end,
                        // after re-sizing the logo and reloading its image. logo_image is looked
                        // up again from rootView when it runs.
                        this.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {

                                val logoImage = rootView?.findViewById<ImageView>(R.id.logo_image)

                                logoImage?.layoutParams?.width = (itemHeight * 2.97f).toInt()
                                logoImage?.setBackgroundColor(context.resources.getColor(R.color.topMenuLogoBGColor, null))
                                logoImage?.requestLayout()

                                ImageUtils.getResizeImageUrl(
                                    topMenuLogo,
                                    if (Globals.logoUrl?.isNotEmpty() == true) Globals.logoUrl else "not empty"
                                ) { resizedUrl ->
                                    Picasso.get().load(resizedUrl)
                                        .placeholder(placeholder)
                                        .error(placeholder)
                                        .into(logoImage)
                                }

                                recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            }

                        })
                    }
                }
                // Menu tiles use the column-based itemWidth/itemHeight, not the per-position size
                // set in onBindViewHolder.
                carouselViewHolder!!.menuContainer.layoutParams.width = itemWidth
                carouselViewHolder.menuContainer.layoutParams.height = itemHeight

                carouselViewHolder.itemContainer.visibility = View.GONE
                carouselViewHolder.menuContainer.visibility = View.VISIBLE

                carouselViewHolder.menuName.text = asset?.name
                carouselViewHolder.menuName.setTextColor(context.resources.getColor(R.color.text_color_primary, null))

                // Each bound tile sets the whole RecyclerView's background: the top-menu colour
                // for menu tiles and transparent for regular ones. The most recently bound tile
                // therefore decides the colour.
                recyclerView?.setBackgroundColor(context.resources.getColor(R.color.topMenuColor, null))

                ImageUtils.getResizeImageUrl(
                    carouselViewHolder.menuImage,
                    Uri.parse(
                        asset?.image?.imageUrl ?: "not empty"
                    ).toString()
                ) { resizeImageUrl ->
                    Picasso.get().load(resizeImageUrl)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into((viewHolder as CarouselItemViewHolder?)!!.menuImage,
                            object : Callback {
                                // The loader is hidden on both success and error, so it never
                                // stays visible after the request ends.
                                override fun onSuccess() {
                                    viewHolder.imageLoader.visibility = View.GONE
                                }

                                override fun onError(e: Exception?) {
                                    viewHolder.imageLoader.visibility = View.GONE
                                }
                            }
                        )
                }
            } else {
                carouselViewHolder!!.itemContainer.visibility = View.VISIBLE
                carouselViewHolder.menuContainer.visibility = View.GONE
                recyclerView?.setBackgroundColor(context.resources.getColor(R.color.transparent, null))

                // A regular tile hides the logo, search and gradient header that a menu tile may
                // have shown in the same grid carousel.
                if (rootView?.id == R.id.grid_carousel) {
                    rootView?.findViewById<View?>(R.id.logo_image)?.visibility = View.GONE
                    rootView?.findViewById<View?>(R.id.search_icon_container)?.visibility = View.GONE
                    rootView?.findViewById<View?>(R.id.search_gradient)?.visibility = View.GONE
                }
            }

            // The asset name serves as the accessibility description of both the image and its
            // container.
            carouselViewHolder.image.contentDescription = asset?.name
            carouselViewHolder.itemContainerLL.contentDescription = asset?.name

            // Both spans are multiplied by 1000 to match the millisecond timestamps below, and a
            // badge is shown only when both spans are positive.
            val spanNew = Globals.spanNew * 1000
            val spanLastChance = Globals.spanLastChance * 1000

            var start: Long? = null
            var end: Long? = null
            asset?.let {
                // Availability times are read from the asset as seconds and turned into
                // milliseconds. The badge is hidden first so a recycled holder does not keep a
                // previous item's badge.
                start = Date(ObjectUtils.getLong(asset, "availabilityStart") * 1000).time
                end = Date(ObjectUtils.getLong(asset, "availabilityEnd") * 1000).time
                carouselViewHolder.badge.visibility = View.GONE
            }
            val now = Date().time

            if (spanNew > 0 && spanLastChance > 0) {
                start?.let {
                    // "New" takes priority when now lies within spanNew after the start. Example:
                    // a start 3,600,000 ms ago against a span of 7,200,000 ms shows it. Otherwise
                    // "last chance" appears when the end is at most spanLastChance ahead.
                    if (now >= start!! && now - start!! <= spanNew) {
                        carouselViewHolder.badge.setImageResource(Globals.badgeNewId)
                        carouselViewHolder.badge.visibility = View.VISIBLE
                    } else if (end!! >= now && end!! - now <= spanLastChance) {
                        carouselViewHolder.badge.setImageResource(Globals.badgeLastChanceId)
                        carouselViewHolder.badge.visibility = View.VISIBLE
                    }
                }

            }

            // Set the background color
            backgroundColor = if (position == selectedPosition) {
                // selectedPosition starts at -2, so no tile is highlighted until selectItem is
                // called. It is compared with the raw adapter position, which includes the "view
                // all" slot.
                context.resources.getColor(R.color.colorPrimary, null)
            } else {
                context.resources.getColor(R.color.transparent, null)
            }

            carouselViewHolder.itemContainerLL.setBackgroundColor(backgroundColor)

            // Shown before loading starts; each load callback hides it again.
            carouselViewHolder.imageLoader.visibility =
                if (displayImageLoader) View.VISIBLE else View.GONE

            var resizedUrl: String
            var picasso: RequestCreator?
            if ((asset?.type.equals(
                    "downloads",
                    true
                ))
            ) {

                // Downloaded assets resolve the resized URL through the view-based helper, which
                // delivers it via a callback.
                ImageUtils.getResizeImageUrl(carouselViewHolder.image,
                    Uri.parse(
                        asset?.image?.imageUrl ?: "not empty"
                    ).toString()
                ) { resizeImageUrl ->
                    Picasso.get().load(resizeImageUrl)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .fit()
                        .into(
                            (viewHolder as CarouselItemViewHolder?)!!.image,
                            object : Callback {
                                override fun onSuccess() {
                                    viewHolder.imageLoader.visibility = View.GONE
                                }

                                override fun onError(e: Exception?) {
                                    viewHolder.imageLoader.visibility = View.GONE
                                }
                            }
                        )
                }
            } else {

                // Other assets build the URL synchronously from the image view's current width and
                // height. These are 0 for a view that has not been laid out yet.
                resizedUrl = ImageUtils.getResizeImageUrl(
                    asset?.image?.imageUrl,
                    carouselViewHolder.image.width, carouselViewHolder.image.height, scaleType
                )
                // Same empty-path guard as for the logo.
                picasso = Picasso.get().load(if (resizedUrl.isEmpty()) "not empty" else resizedUrl)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .fit()


                picasso.into(carouselViewHolder.image, object : Callback {
                    override fun onSuccess() {
                        carouselViewHolder.imageLoader.visibility = View.GONE
                    }

                    override fun onError(e: Exception?) {
                        carouselViewHolder.imageLoader.visibility = View.GONE
                    }
                })
            }

            // A positive drawable id styles the metadata container's parent and sets it to half
            // the column-based image height. Example: 416 / 1.778 = 234, halved to 117. Otherwise
            // only the container gets the plain inside-title colour.
            if (Globals.itemBackgroundDrawable > 0) {
                ((carouselViewHolder.metadataContainer.parent) as? View)?.layoutParams?.height =
                    (itemWidth / imageRatio).toInt() / 2

                ((carouselViewHolder.metadataContainer.parent) as? View)?.background = ContextCompat.getDrawable(
                    carouselViewHolder.metadataContainer.context,
                    Globals.itemBackgroundDrawable
                )

            } else {
                carouselViewHolder.metadataContainer.setBackgroundColor(insideTitleBackground)
            }

            // The inside and below titles always get the same text, colour and pixel size. The
            // text appearance is applied afterwards, so any colour or size defined by that style
            // replaces the values just set.
            carouselViewHolder.insideTitle.visibility =
                if (displayAssetTitle) View.VISIBLE else View.GONE
            carouselViewHolder.insideTitle.setTextColor(insideTitleTextColor)
            carouselViewHolder.insideTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                insideTitleTextSize
            )
            carouselViewHolder.insideTitle.text = asset?.name
            if (Globals.textViewStyle > 0) {
                carouselViewHolder.insideTitle.setTextAppearance(Globals.textViewStyle)
            }
            carouselViewHolder.bellowTitle.visibility =
                if (displayAssetTitle) View.VISIBLE else View.GONE
            carouselViewHolder.bellowTitle.setTextColor(insideTitleTextColor)
            carouselViewHolder.bellowTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                insideTitleTextSize
            )
            carouselViewHolder.bellowTitle.text = asset?.name

            if (Globals.textViewStyle > 0) {
                carouselViewHolder.bellowTitle.setTextAppearance(Globals.textViewStyle)
            }

            // -1 in Globals.bellowTitleBGColor means unset, and the inside-title background is
            // used instead.
            carouselViewHolder.bellowContainer.setBackgroundColor(
                if (Globals.bellowTitleBGColor == -1) insideTitleBackground else Globals.bellowTitleBGColor
            )

            // The subtitle text is used only when the global flag allows it. A missing or empty
            // subtitle, or titles being switched off, hides both subtitle views.
            val subtitle = if (Globals.showGridCarouselItemSubtitle) asset?.subtitle ?: "" else ""

            carouselViewHolder.subTitle.visibility =
                if (subtitle.isEmpty() || !displayAssetTitle) View.GONE else View.VISIBLE
            carouselViewHolder.subTitle.setTextColor(insideSubtitleTextColor)
            carouselViewHolder.subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
            carouselViewHolder.subTitle.text = subtitle
            if (Globals.textViewStyle > 0) {
                carouselViewHolder.subTitle.setTextAppearance(Globals.textViewStyle)
            }

            carouselViewHolder.bellowSubtitle.visibility =
                if (subtitle.isEmpty() || !displayAssetTitle) View.GONE else View.VISIBLE
            carouselViewHolder.bellowSubtitle.setTextColor(insideSubtitleTextColor)
            carouselViewHolder.bellowSubtitle.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                insideTitleTextSize
            )
            carouselViewHolder.bellowSubtitle.text = subtitle
            if (Globals.textViewStyle > 0) {
                carouselViewHolder.bellowSubtitle.setTextAppearance(Globals.textViewStyle)
            }

            // With ratings enabled, only a rating of exactly 0 hides the view. The text is
            // formatted through MathUtils.getScaledRatingAsString whenever a rating exists.
            val rating = asset?.rating?.toFloat()
            carouselViewHolder.rating.visibility =
                if (rating == 0f || !displayAssetRating) View.GONE else View.VISIBLE
            carouselViewHolder.rating.setTextColor(insideTitleTextColor)
            carouselViewHolder.rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, insideTitleTextSize)
            rating?.let {
                carouselViewHolder.rating.text =
                    MathUtils.getScaledRatingAsString(
                        rating
                    )
            }

            if (Globals.textViewStyle > 0) {
                carouselViewHolder.rating.setTextAppearance(Globals.textViewStyle)
            }

            asset?.let {
                // Progress is the bookmark value stored for this asset's id. The bar shows only
                // when bookmarks are enabled and that value is above 0.
                val bookmarkMilleseconds = getBookmark(asset.id)
                carouselViewHolder.bookmark.progress = bookmarkMilleseconds
                carouselViewHolder.bookmark.minimumHeight = bookMarkHeight.toInt()
                ResourcesUtils.changeProgressBarColor(
                    bookmarkColor,
                    carouselViewHolder.bookmark
                )
                carouselViewHolder.bookmark.visibility =
                    if (displayBookmarks && bookmarkMilleseconds > 0) View.VISIBLE
                    else View.GONE
            }

            // Always do this last
            if (displayAssetTitle) {
                // Chooses between metadata below the image and metadata over it. When titles are
                // off, neither container's visibility is changed here.
                if (displayMetadataBellow) {
                    carouselViewHolder.bellowContainer.visibility = View.VISIBLE
                    carouselViewHolder.metadataContainer.visibility = View.GONE
                } else {
                    carouselViewHolder.bellowContainer.visibility = View.GONE
                    carouselViewHolder.metadataContainer.visibility = View.VISIBLE
                }
            }

        } else if (viewHolder is CarouselViewAllViewHolder?) {
            // The "view all" tile gets its own colour, pixel text size, label and background. The
            // shared text appearance is applied on top when configured.
            val viewAllViewHolder = viewHolder as CarouselViewAllViewHolder?
            viewAllViewHolder!!.title.setTextColor(viewAllTextColor)
            viewAllViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewAllTextSize)
            viewAllViewHolder.title.text = viewAllText

            if (Globals.textViewStyle > 0) {
                viewAllViewHolder.title.setTextAppearance(Globals.textViewStyle)
            }

            viewHolder.itemView.setBackgroundColor(viewAllBackgroudColor)
        }
    }

    // Linear scan that skips null entries and returns the first bookmark whose assetId matches,
    // converted with toInt. It returns 0 when the list is null or nothing matches.
    private fun getBookmark(
        itemId: Int,
    ): Int {
        bookmarks?.let {
            for (bookmark in it) {
                if (bookmark != null && bookmark.assetId == itemId) {
                    return bookmark.bookmark.toInt()
                }
            }
        }
        return 0
    }

    // Example: 10 entries give 10 items when viewAll is -1, and 11 when it holds any other value.
    override fun getItemCount(): Int {
        return if (viewAll == -1) {
            this.playlistContent.size
        } else {
            this.playlistContent.size + 1
        }
    }

    // viewAll 1 puts the tile at position 0, and viewAll 2 puts it at position size, the last slot
    // (10 of 11 in the example). No other value produces a "view all" position.
    override fun getItemViewType(position: Int): Int {
        if ((viewAll == 1 && position == 0)
            || viewAll == 2 && position == this.playlistContent.size
        ) {
            return TYPE_VIEW_ALL
        }
        return TYPE_ITEM
    }

    /**
     * Marks the item at the given position as selected and refreshes the
     * previously and newly selected items.
     *
     * @param position the position to select.
     */
    fun selectItem(position: Int) {
        // Save the previous position
        val previousPosition = selectedPosition
        // Save the new position
        selectedPosition = position
        // Refresh the previously selected item
        if (previousPosition >= 0) {
            // Negative values, including the initial -2, name no adapter position and are not
            // refreshed.
            notifyItemChanged(previousPosition)
        }
        // Refresh the newly selected item
        notifyItemChanged(selectedPosition)
    }


    // These are the only two view types; onCreateViewHolder throws for any other value.
    companion object {
        private const val TYPE_ITEM = 0x0
        private const val TYPE_VIEW_ALL = TYPE_ITEM + 1
    }

    // Must be called before menu tiles are bound for the tablet logo and search header to be shown
    // or hidden. A null value leaves the header untouched.
    fun setRootView(rootView: View?) {
        this.rootView = rootView
    }
}
