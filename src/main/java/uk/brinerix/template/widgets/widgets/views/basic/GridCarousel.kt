/*
 * Builds a titled, scrollable grid of playlist items inside a RecyclerView, with an optional
 * option or "view all" label, a "view all" cell and page-by-page loading. The constructors inflate
 * the layout, read styled attributes, apply styles and wire listeners, in that order. drawView
 * then installs a GridLayoutManager and a spacing decorator. setAdapter trims the item list, then
 * creates or updates either a GridCarouselAdapter or, for multi-item layout types 2 and 3, a
 * MultiItemAdapter with pager snapping. Scroll callbacks reach loadMore, which hands nextPageUrl
 * to the load-more listener. Item and title clicks are routed back to the listeners held by
 * BasicWidget.
 */
package uk.brinerix.template.widgets.widgets.views.basic

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.widgets.adapters.GridCarouselAdapter
import uk.brinerix.template.widgets.widgets.adapters.MultiItemAdapter
import uk.brinerix.template.widgets.widgets.adapters.MultiPagerSnap
import uk.brinerix.template.widgets.widgets.adapters.holders.CarouselItemViewHolder
import uk.brinerix.template.widgets.widgets.adapters.holders.CarouselViewAllViewHolder
import uk.brinerix.template.widgets.widgets.decorators.ItemDecorator
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnOptionClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.listeners.CustomScrollListener
import uk.brinerix.template.widgets.widgets.listeners.PaginationScrollListener

/**
 * Acts as its own click, item-click, view-all, load-more and pagination listener, so the adapters
 * and scroll listeners it creates call straight back into this instance.
 */
@SuppressLint("ViewConstructor")
open class GridCarousel : BasicWidget, View.OnClickListener,
    CarouselItemViewHolder.OnCarouselItemItemClickedListener,
    CarouselViewAllViewHolder.OnCarouselViewAllClickedListener,
    CustomScrollListener.OnLoadMoreListener,
    PaginationScrollListener {

    /**
     * Tracks the desired value ('suppressPlaylistRvLayout') of the playlist layout suppression,
     * reapplied in loadStyles and after addItems.
     */
    private var _suppressPlaylistRvLayout: Boolean = false

    /**
     * Top and bottom margins of the title container, applied as LinearLayout margins in
     * loadStyles.
     */
    private var titleTopMargin: Int = 0
    private var titleBottomMargin: Int = 0
    /**
     * Taken from the theme's colorPrimary in getAttributes and passed to both adapters as the
     * view-all background.
     */
    private var viewAllBackgroundColor: Int = 0

    /**
     * Created in setListeners; setAdapter and loadMore use its isLoadingMore and canLoadMore flags
     * to gate further page loads.
     */
    var customScrollListener: CustomScrollListener? = null
    var xScrollPosition = 0

    /**
     * Created once by setAdapter for every layout type except 2 and 3, then refreshed through
     * update() on later calls.
     */
    protected var adapter: GridCarouselAdapter? = null
    /**
     * Used instead of adapter when multiItemLayoutType is 2 or 3; it is created on the first
     * setAdapter call, updated on later ones.
     */
    private var multiItemAdapter: MultiItemAdapter? = null

    var recyclerView: RecyclerView? = null
        protected set

    private var loadingMoreVerticalLayout: LinearLayout? = null
    private var loadingMoreHorizontalPB: ProgressBar? = null


    private var onOptionClickedListener: OnOptionClickedListener? = null

    private var optionTextView: TextView? = null
    protected var optionText: String? = null
    private var optionEndMargin: Int = 0
    private var optionTextSize: Float = 0F
    protected var viewAllTextSize: Float = 0F

    /**
     * Subclasses may override this to inflate another layout; init looks up views by id in it, and
     * any id it lacks leaves the matching nullable field null, so the calls on that field do
     * nothing.
     */
    @get:LayoutRes
    open val layoutId get() : Int = R.layout.widget_grid_carousel

    @ColorInt
    protected var optionTextColor: Int = 0

    @ColorInt
    private var viewAllTextColor: Int = 0

    protected var scrollbarSize: Int = 0

    /**
     * When true, setDecorator adds an ItemDecorator the first time it runs; a decorator set by a
     * subclass stops the default one from being added.
     */
    protected var useDefaultDecorator: Boolean = false
    protected var decorator: RecyclerView.ItemDecoration? = null

    private var dataBottomMargin: Int = 0

    /**
     * Read from Globals when the instance is created, and read again at the end of every
     * constructor.
     */
    private var viewAllText: String? = Globals.viewAllText

    /**
     * Built anew on every read, so it reflects nextPageUrl at that moment; after loadMore has
     * cleared the URL it carries null.
     */
    val loadMoreParams: OnLoadMoreListener.LoadMoreParams
        get() = OnLoadMoreListener.LoadMoreParams(this, id, nextPageUrl)

    /**
     * Set through setDecoratorTransformer; it takes effect only if set before setDecorator first
     * adds a decorator.
     */
    private var decoratorTransformer: ListUtils.Transformer<ItemDecorator, ItemDecorator>? = null

    /**
     * All three constructors run init before getAttributes, because getAttributes ends in
     * loadStyles and setListeners, which style and wire the views that init has inflated.
     */
    constructor(context: Context) : super(context) {
        init(context)
        getAttributes(context, null)
        viewAllText = Globals.viewAllText
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
        getAttributes(context, attrs)
        viewAllText = Globals.viewAllText
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        init(context)
        getAttributes(context, attrs)
        viewAllText = Globals.viewAllText
    }

    /**
     * Inflates layoutId into this view and caches its child views; every later styling and adapter
     * step depends on these references.
     */
    override fun init(context: Context) {
        super.init(context)
        LayoutInflater.from(context).inflate(layoutId, this)
        titleTextView = findViewById(R.id.playlist_title)
        optionTextView = findViewById(R.id.option_title)
        recyclerView = findViewById(R.id.playlist_rv)
        loadingMoreHorizontalPB = findViewById(R.id.load_more_horizontal_pb)
        loadingMoreVerticalLayout = findViewById(R.id.load_more_vertical_layout)
        titleContainer = findViewById(R.id.playlist_metadata_container)
        dataContainer = findViewById(R.id.playlist_data_container)
        // The -1 marker makes setAdapter throw until setTotalItems has supplied a real count.
        totalItems = -1
    }

    /**
     * Qualifies super with PaginationScrollListener so that the interface's implementation is the
     * one run, rather than any other supertype's.
     */
    override fun attachScrollListenerToRecyclerView(recyclerView: RecyclerView?) {
        super<PaginationScrollListener>.attachScrollListenerToRecyclerView(recyclerView)
    }

    /**
     * Falls back to the application context when none is given. It reads two styleable sets by
     * index, each with a resource or theme default, recycles both arrays, then applies styles and
     * listeners. Subclasses that override it must call super, because the fields below feed
     * loadStyles, setAdapter and the adapters.
     */
    @CallSuper
    protected open fun getAttributes(mContext: Context?, attrs: AttributeSet?) {
        var context: Context? = mContext
        if (context == null)
            context = App.instance.context

        // Get normal style-attributes
        val styledAttributes: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.general_styling)

        // Get grid_carousel_styling style-attributes
        val styledAttributes2: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.grid_carousel_styling)

        /* A TypedValue is used to receive the colorAccent attribute from the theme. */
        val accentColorTV = TypedValue()
        context.theme.resolveAttribute(R.attr.colorAccent, accentColorTV, true)

        /* A TypedValue is used to receive the colorPrimary attribute from the theme. */
        val primaryColorTV = TypedValue()
        context.theme.resolveAttribute(R.attr.colorPrimary, primaryColorTV, true)

        // The raw data of the resolved colorPrimary attribute becomes the view-all cell background
        // passed to both adapters.
        viewAllBackgroundColor = primaryColorTV.data

        val textPrimaryColorTV = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.textColorPrimary,
            textPrimaryColorTV, true
        )

        // Lets BasicWidget read its shared attributes from the general_styling array before that
        // array is recycled below.
        super.getAttributes(styledAttributes)

        // Each dimension lookup falls back to a dimen resource when the attribute is absent; the
        // pixel size is kept as a Float for setTextSize with COMPLEX_UNIT_PX.
        optionTextSize = styledAttributes2.getDimensionPixelSize(
            2,
            resources.getDimensionPixelSize(R.dimen.option_text_size_default)
        ).toFloat()

        viewAllTextSize = styledAttributes2.getDimensionPixelSize(
            8,
            resources.getDimensionPixelSize(R.dimen.view_all_text_size_default)
        ).toFloat()

        optionEndMargin = styledAttributes2.getDimensionPixelSize(
            0,
            resources.getDimensionPixelSize(R.dimen.option_end_margin_default)
        )

        titleTopMargin = styledAttributes2.getDimensionPixelSize(
            0,
            resources.getDimensionPixelSize(R.dimen.tenDp)
        )

        titleBottomMargin = styledAttributes2.getDimensionPixelSize(
            0,
            resources.getDimensionPixelSize(R.dimen.fiveDp)
        )

        // A missing attribute gives a scrollbar size of 0.
        scrollbarSize = styledAttributes2.getDimensionPixelSize(
            4,
            0
        )

        dataBottomMargin = styledAttributes2.getDimensionPixelSize(
            0,
            resources.getDimensionPixelSize(R.dimen.tenDp)
        )

        // Falls back to the theme's textColorPrimary data when the attribute is not set.
        optionTextColor = styledAttributes.getColor(
            23,
            textPrimaryColorTV.data
        )

        viewAllTextColor =
            styledAttributes2.getColor(
                7,
                ContextCompat.getColor(context, R.color.color_no_31)
            )

        optionText = styledAttributes2.getString(
            1
        )

        // Defaults to VIEW_ALL_POSITION_NONE. drawView compares this value with
        // VIEW_ALL_POSITION_TOP, and both adapters receive it.
        viewAllPosition =
            styledAttributes2.getInt(
                5,
                VIEW_ALL_POSITION_NONE
            )

        // Defaults to horizontal. setLayoutManager throws for any value other than the two
        // orientation constants, unless a header is added.
        _widgetOrientation =
            styledAttributes2.getInt(
                3,
                ORIENTATION_HORIZONTAL
            )

        // Defaults to true, so setDecorator adds spacing unless a style turns it off.
        useDefaultDecorator = styledAttributes.getBoolean(
            6, true
        )

        // Both TypedArrays must be recycled once read; no value is taken from them after this
        // point.
        styledAttributes2.recycle()
        styledAttributes.recycle()

        // Styles are applied here because the constructors have no separate styling step; any
        // later change to a styled field needs another loadStyles call to show.
        loadStyles()
        setListeners()
    }

    override fun setListeners() {
        super.setListeners()
        optionTextView?.setOnClickListener(this)
        // A new CustomScrollListener replaces any earlier one each time this runs.
        customScrollListener = CustomScrollListener(this)
    }

    /**
     * Pushes the styled fields onto the inflated views; subclasses that override it must call
     * super so that the title, data and RecyclerView settings are still applied.
     */
    @CallSuper
    override fun loadStyles() {
        super.loadStyles()
        optionTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, optionTextSize)
        optionTextView?.setPadding(
            optionEndMargin,
            optionEndMargin,
            optionEndMargin,
            optionEndMargin
        )

        val titleLayoutParams: LinearLayout.LayoutParams? =
            titleContainer?.layoutParams as? LinearLayout.LayoutParams
        // The margins apply only when the containers use LinearLayout params; with other params
        // the safe casts give null and no margin is set.
        titleLayoutParams?.setMargins(0, titleTopMargin, 0, titleBottomMargin)

        val dataLayoutParams: LinearLayout.LayoutParams? =
            dataContainer?.layoutParams as? LinearLayout.LayoutParams
        dataLayoutParams?.setMargins(0, 0, 0, dataBottomMargin)

        optionTextView?.setTextColor(optionTextColor)
        optionTextView?.text = optionText
        recyclerView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_INSET
        recyclerView?.scrollBarSize = scrollbarSize
        // Reapplies the stored suppression each time styles load, so a value set through
        // setSuppressPlaylistRvLayout survives restyling.
        recyclerView?.suppressLayout(_suppressPlaylistRvLayout)
        // Nested scrolling is turned off, so the grid does not pass its scroll on to an enclosing
        // scrolling parent.
        recyclerView?.isNestedScrollingEnabled = false
    }

    /**
     * The layout manager must be in place before the decorator, whose span count and orientation
     * mirror it. With VIEW_ALL_POSITION_TOP the option label shows Globals.viewAllText, which
     * replaces any optionText that loadStyles set.
     */
    override fun drawView() {
        super.drawView()
        setLayoutManager()
        setDecorator()
        if (viewAllPosition == VIEW_ALL_POSITION_TOP) {
            optionTextView?.let { optionTextView ->
                optionTextView.text = Globals.viewAllText
                optionTextView.setTextColor(viewAllTextColor)
                optionTextView.contentDescription =
                    widget.getAccessibilityIDs().getPlaylistViewAll()
            }
        }
    }

    /**
     * this can be called to modify the default decorator that the grid carousel applies
     * @param decoratorTransformer transforms the default decorator
     */
    fun setDecoratorTransformer(
        decoratorTransformer: ListUtils.Transformer<ItemDecorator, ItemDecorator>
    ): GridCarousel {
        this.decoratorTransformer = decoratorTransformer
        return this
    }

    /**
     * Adds at most one default decorator over the widget's lifetime: once decorator is non-null
     * this returns at once, so later changes to columns or margins do not reach the existing one.
     */
    protected fun setDecorator() {
        if (!useDefaultDecorator || decorator != null) {
            return
        } else {
            val colSpace: Int = horizontalMargin
            val rowSpace: Int = verticalMargin
            // The span count rounds the fractional column count, for example 2.5 becomes 3 and 2.4
            // becomes 2.
            val spanCount: Int = _columns.roundToInt()
            val isVertical: Boolean = (_widgetOrientation == ORIENTATION_VERTICAL)

            val defaultDecorator = ItemDecorator(
                context,
                colSpace,
                rowSpace,
                spanCount,
                isVertical
            )
            var newDecorator: ItemDecorator? = defaultDecorator
            // A transformer that returns null keeps the default decorator; otherwise its result is
            // the decorator added to the RecyclerView.
            if (decoratorTransformer?.apply(defaultDecorator) != null) {
                newDecorator = decoratorTransformer?.apply(defaultDecorator)
            }
            if (newDecorator != null)
                recyclerView?.addItemDecoration(newDecorator)
            // Storing the result marks the decorator as added, so the call from setAdapter does
            // not add a second one.
            decorator = newDecorator
        }
    }

    /**
     * Chooses the GridLayoutManager from multiItemLayoutType, addHeader and the orientation. Open
     * so subclasses can supply their own manager.
     */
    open fun setLayoutManager() {

        // Layout types 2 and 3 both get a horizontal grid of two spans, each item one span,
        // whatever the rows, columns or header settings are.
        if (multiItemLayoutType == 2) {
            val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return 1
                }
            }
            recyclerView?.layoutManager = layoutManager
            return
        } else if (multiItemLayoutType == 3) {
            val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return 1
                }
            }
            recyclerView?.layoutManager = layoutManager
            return
        }

        // With a header, any orientation other than horizontal is laid out vertically, and the
        // span count comes from rows or columns, at least 1. For example, horizontal with 2.4 rows
        // gives 2 spans, and 0.3 rows is raised to 1.
        if (addHeader) {
            var orientation = RecyclerView.VERTICAL
            val packCount = if (_widgetOrientation == ORIENTATION_HORIZONTAL) {
                orientation = RecyclerView.HORIZONTAL
                Math.max(1, _rows.roundToInt())
            } else
                Math.max(1, _columns.roundToInt())

            val manager = GridLayoutManager(
                context,
                packCount, orientation, false
            )
            manager.spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {

                    // Adapter position 0 holds the header, which fills every span; with 2 spans,
                    // position 0 takes 2 and every later item takes 1.
                    override fun getSpanSize(position: Int): Int {
                        //Show header in whole line width
                        return if (position == 0) packCount else 1
                    }

                }

            recyclerView?.layoutManager = manager
        } else {
            // Without a header, a horizontal grid uses rounded rows as its span count and a
            // vertical one uses rounded columns, both at least 1.
            when (_widgetOrientation) {
                ORIENTATION_HORIZONTAL ->
                    recyclerView?.layoutManager = GridLayoutManager(
                        context,
                        Math.max(1, _rows.roundToInt()),
                        GridLayoutManager.HORIZONTAL,
                        false
                    )

                ORIENTATION_VERTICAL ->
                    recyclerView?.layoutManager = GridLayoutManager(
                        context,
                        Math.max(1, _columns.roundToInt()),
                        GridLayoutManager.VERTICAL,
                        false
                    )

                else -> throw RuntimeException("Unknown orientation")
            }
        }
    }

    private fun calcRows(columns: Int, totalItems: Int): Int {
        return if (totalItems < _rows.toInt()) {
            totalItems / columns
        } else
            _rows.toInt()
    }

    override fun setAdapter() {
        setAdapter(false, false)
    }

    /**
     * Needs totalItems to have been set. It trims items to the on-screen limit, then creates or
     * updates the adapter for the current layout type. It then notifies observers and trims again,
     * sizes the items once the RecyclerView is laid out, and finally sets whether more pages may
     * load.
     */
    protected fun setAdapter(
        isPager: Boolean,
        isInfinite: Boolean
    ) {
        // init sets totalItems to -1, so setTotalItems must be called before any adapter is built.
        if (totalItems == -1)
            throw RuntimeException("Total number of items 'totalItems' needs to be set before setting adapter")

        val tempItems = ArrayList<Contents>()
        val mItems: MutableList<Contents> = items

        // An empty list or a limit of 0 or less leaves tempItems empty, so the clear below empties
        // the items list.
        if (mItems.isNotEmpty() && _maxElementsOnScreen > 0) {
            // Trims only when the whole set is loaded and exceeds the limit. For example, with a
            // limit of 10, totalItems 25 and 25 items, the first 10 are kept; with 25 total but
            // only 12 loaded, all 12 stay.
            if (totalItems > _maxElementsOnScreen && mItems.size > _maxElementsOnScreen && totalItems == mItems.size)
                tempItems.addAll(mItems.subList(0, _maxElementsOnScreen))
            else
                tempItems.addAll(mItems)
        }

        // Replaces the contents of the list returned by items in place with the trimmed copy.
        mItems.clear()
        mItems.addAll(tempItems)

        // setDecorator returns early when a decorator is already present, so repeated setAdapter
        // calls add no extra spacing.
        if (useDefaultDecorator)
            setDecorator()

        if (multiItemLayoutType != 2 &&
            multiItemLayoutType != 3
        ) {
            // Nothing is created or updated for these layout types while videoFeaturesView is
            // null.
            videoFeaturesView?.let { videoFeaturesView ->
                if (adapter == null) {
                    adapter =
                        GridCarouselAdapter(
                            context,
                            widget.getPlaylist(),
                            videoFeaturesView,
                            listItem,
                            placeholder,
                            viewAllPosition,
                            viewAllTextColor,
                            insideTitleTextColor,
                            insideSubtitleTextColor,
                            viewAllTextSize,
                            insideTitleTextSize,
                            viewAllText ?: "",
                            bookmarkHeight,
                            _widgetOrientation,
                            _columns,
                            imageRatio,
                            this,
                            this,
                            horizontalMargin,
                            insideTitleBackground,
                            belowTitleBackground,
                            bookmarkColor,
                            displayImageLoader,
                            viewAllBackgroundColor,
                            displayBookmark,
                            displayAssetTitle,
                            displayAssetRating,
                            displayMetadataBellow,
                            false,
                            scaleType ?: "",
                            recyclerView,
                            isPager,
                            isInfinite,
                            itemBackgroundColor,
                            widget.getAccessibilityIDs(),
                            addHeader
                        )

                    // The tag is false while the adapter is being attached and is set to true near
                    // the end of setAdapter.
                    recyclerView?.tag = false
                    recyclerView?.isNestedScrollingEnabled = false
                    recyclerView?.adapter = adapter
                    // We add the scroll listener to the recyclerView
                    attachScrollListenerToRecyclerView(recyclerView)
                } else if (adapter != null) {
                    // update() takes a non-null RecyclerView, so a throwaway RecyclerView is
                    // passed when this widget has none.
                    adapter!!.update(
                        context,
                        widget.getPlaylist(),
                        videoFeaturesView,
                        listItem,
                        placeholder,
                        viewAllPosition,
                        viewAllTextColor,
                        insideTitleTextColor,
                        insideSubtitleTextColor,
                        viewAllTextSize,
                        insideTitleTextSize,
                        viewAllText ?: "",
                        bookmarkHeight,
                        _widgetOrientation,
                        _columns,
                        imageRatio,
                        this,
                        this,
                        horizontalMargin,
                        insideTitleBackground,
                        belowTitleBackground,
                        bookmarkColor,
                        displayImageLoader,
                        viewAllBackgroundColor,
                        displayBookmark,
                        displayAssetTitle,
                        displayAssetRating,
                        displayMetadataBellow,
                        false,
                        scaleType ?: "",
                        recyclerView ?: RecyclerView(context),
                        widget.getAccessibilityIDs()
                    )
                }
            }
        } else if (multiItemLayoutType == 2 ||
            multiItemLayoutType == 3
        ) {
            // Unlike the branch above, this branch does not depend on videoFeaturesView being
            // non-null.
            if (multiItemAdapter != null) {
                multiItemAdapter!!.update(
                    context,
                    widget.getPlaylist(),
                    videoFeaturesView,
                    listItem,
                    placeholder,
                    viewAllPosition,
                    viewAllTextColor,
                    insideTitleTextColor,
                    insideSubtitleTextColor,
                    viewAllTextSize,
                    insideTitleTextSize,
                    viewAllText,
                    bookmarkHeight,
                    _widgetOrientation,
                    _columns,
                    imageRatio,
                    this,
                    this,
                    horizontalMargin,
                    insideTitleBackground,
                    bookmarkColor,
                    displayImageLoader,
                    viewAllBackgroundColor,
                    displayBookmark,
                    displayAssetTitle,
                    displayAssetRating,
                    displayMetadataBellow,
                    scaleType,
                    recyclerView,
                    multiItemLayoutType,
                    widget.getAccessibilityIDs()
                )
                (recyclerView?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            } else {
                // Built once; the block below also sets 10% side margins on the root view and
                // attaches MultiPagerSnap. Later calls only update the adapter, so the margins and
                // snap are set once.
                multiItemAdapter =
                    MultiItemAdapter(
                        context,
                        widget.getPlaylist(),
                        videoFeaturesView,
                        listItem,
                        placeholder,
                        viewAllPosition,
                        viewAllTextColor,
                        insideTitleTextColor,
                        insideSubtitleTextColor,
                        viewAllTextSize,
                        insideTitleTextSize,
                        viewAllText,
                        bookmarkHeight,
                        _widgetOrientation,
                        _columns,
                        imageRatio,
                        this,
                        this,
                        horizontalMargin,
                        insideTitleBackground,
                        bookmarkColor,
                        displayImageLoader,
                        viewAllBackgroundColor,
                        displayBookmark,
                        displayAssetTitle,
                        displayAssetRating,
                        displayMetadataBellow,
                        scaleType,
                        recyclerView,
                        multiItemLayoutType,
                        widget.getAccessibilityIDs()
                    )

                recyclerView?.tag = false
                recyclerView?.adapter = multiItemAdapter
                attachScrollListenerToRecyclerView(recyclerView)

                // A failure while measuring the display or changing the root view's margins is
                // printed and ignored, so the adapter stays attached without the margins.
                try {
                    val _offsetPx = 0.10f // 10% margin start and end
                    val displayMetrics = DisplayMetrics()
                    (recyclerView?.context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealMetrics(
                        displayMetrics
                    )
                    // Each side margin is 10% of the real display width, for example 108 px on a
                    // 1080 px screen.
                    val mOffsetPx = displayMetrics.widthPixels * _offsetPx
                    val mLayoutParams1 = rootView.layoutParams as? ViewGroup.MarginLayoutParams
                    mLayoutParams1?.marginEnd = mOffsetPx.toInt()
                    mLayoutParams1?.marginStart = mOffsetPx.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Any existing fling listener on the RecyclerView is cleared before MultiPagerSnap
                // is attached.
                recyclerView?.onFlingListener = null

                val mMultiPagerSnap = MultiPagerSnap()
                mMultiPagerSnap.attachToRecyclerView(
                    recyclerView,
                    multiItemLayoutType,
                    horizontalMargin, App.isTablet
                )
            }
        }

        // Whichever adapters exist receive the root view after creation or update.
        adapter?.setRootView(rootView)
        multiItemAdapter?.setRootView(rootView)
        (recyclerView?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        // Marks the end of adapter setup; during it the tag was false.
        recyclerView?.tag = true

        // Clears a pending load flag, so a new page can be requested after the adapter has been
        // refreshed.
        customScrollListener?.isLoadingMore = false
        setLoadingMoreInterface()

        // The full refresh is posted so that it runs after the current call returns, not in the
        // middle of setup.
        recyclerView?.post {
            adapter?.notifyDataSetChanged()
            multiItemAdapter?.notifyDataSetChanged()
        }

        // Observers get the list after the first trim and before the second one below.
        notifyWidgetObservers(mItems)

        // Drops everything past the on-screen limit after observers have been notified. For
        // example, with a limit of 10 and 14 items, 4 are removed.
        if (mItems.size > _maxElementsOnScreen)
            mItems.subList(_maxElementsOnScreen, mItems.size).clear()

        // Runs once the RecyclerView is laid out, so measured widths are available, and compares
        // the item size computed here with the adapter's.
        recyclerView?.addViewObserver {
            val displayMetrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealMetrics(
                displayMetrics
            )

            // Uses the fourth ancestor's width when that ancestor is a GridCarousel that has been
            // measured (height above 0); otherwise it uses the real display width.
            val width: Int =
                (recyclerView?.parent?.parent?.parent?.parent as? ViewGroup)?.let { viewGroup ->
                    (if (viewGroup is GridCarousel && viewGroup.measuredHeight > 0) viewGroup.measuredWidth else displayMetrics.widthPixels)
                } ?: displayMetrics.widthPixels

            // Horizontal grids divide by the fractional column count to show a partly visible last
            // column; vertical grids divide by the rounded count. For example, 1080 px with 2.5
            // columns and a margin of 16 gives 416 px across, or 344 px vertically, where 2.5
            // rounds to 3.
            val itemWidth =
                (width.toFloat() / if (_widgetOrientation == ORIENTATION_HORIZONTAL) _columns else _columns.roundToInt()
                    .toFloat()).toInt() - horizontalMargin
            // The height follows the image ratio, for example 416 px wide at a ratio of 1.6 gives
            // 260 px.
            val itemHeight = (itemWidth / imageRatio).toInt()

            // When the computed size differs from the adapter's, the same adapter is set again so
            // the RecyclerView rebinds its views, and the scroll listener is attached again.
            adapter?.let { adp ->
                if (itemHeight != adp.getItemHeight() || itemWidth != adp.getItemWidth()) {
                    recyclerView?.adapter = adp
                    attachScrollListenerToRecyclerView(recyclerView)
                }
            }
        }
        // More pages may load only while fewer items than the limit are shown, for example 6 of 10
        // allows it and 10 of 10 does not.
        customScrollListener?.canLoadMore = mItems.size < _maxElementsOnScreen
    }

    /**
     * Hands the current playlist to each existing adapter before asking it for a full rebind.
     */
    override fun notifyDataSetChanged() {
        adapter?.let {
            it.updatePlaylist(widget.getPlaylist())
            it.notifyDataSetChanged()
        }
        multiItemAdapter?.let {
            it.updatePlaylist(widget.getPlaylist())
            it.notifyDataSetChanged()
        }
    }

    /**
     * A tap on the option label goes to the option listener when one is set, and only otherwise to
     * the view-all listener. Title taps go to the title listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.option_title -> {

                if (onOptionClickedListener != null) {
                    onOptionClickedListener?.onOptionClicked(id)
                } else if (onViewAllClickedListener != null) {
                    onViewAllClickedListener?.onViewAllClickedClicked(id, title, widget)
                }
            }

            R.id.playlist_title -> {
                onTitleClickedListener?.onTitleClicked(id, title, widget)
            }
        }
    }

    override fun onSearchItemClicked() {}

    /**
     * Turns an adapter position into an item index before calling the listener. Positions outside
     * the list are ignored, and nothing happens without a listener.
     */
    override fun onItemClicked(adapterPosition: Int) {
        val data = items
        onItemClickedListener?.let {
            // With a header at position 0, positions 1 to size map to index position minus 1, for
            // example position 3 gives item 2; position 0 is ignored.
            if (addHeader) {
                if (adapterPosition in 1..data.size)
                    it.onItemClicked(this, id, adapterPosition - 1, data[adapterPosition - 1])
            } else {
                if (adapterPosition >= 0 &&
                    adapterPosition < data.size
                ) {
                    it.onItemClicked(
                        this, id,
                        adapterPosition, data[adapterPosition]
                    )
                }
            }
        }
    }

    override fun onItemLongClicked(adapterPosition: Int) {}

    override fun onItemDeleteButtonClicked(adapterPosition: Int) {}

    /**
     * Called by the adapter's view-all cell; it does nothing when no view-all listener is set.
     */
    override fun onViewAllClicked() {
        onViewAllClickedListener?.let {
            onViewAllClickedListener?.onViewAllClickedClicked(id, title, widget)
        }
    }

    /**
     * Marks loading as in progress and hides the indicator before deciding whether a request can
     * be made.
     */
    override fun loadMore() {
        val onLoadMoreListener = onLoadMoreListener
        customScrollListener?.isLoadingMore = true

        setLoadingMoreInterface()

        // A missing listener or an empty next page URL ends pagination for good, until
        // canLoadMore is turned on again.
        if (onLoadMoreListener == null || nextPageUrl == null || nextPageUrl!!.isEmpty()) {
            customScrollListener?.canLoadMore = false
            customScrollListener?.isLoadingMore = false
            setLoadingMoreInterface()
        } else {
            // The listener receives the current URL and is expected to add the next page;
            // nextPageUrl is cleared straight after, so the same URL is not handed over twice.
            onLoadMoreListener.loadMore(this, id, nextPageUrl)
            nextPageUrl = null
        }
    }

    /**
     * Picks the indicator that matches the orientation and hides it; an unknown orientation picks
     * nothing.
     */
    private fun setLoadingMoreInterface() {
        val loadingMorePB: View? = when (_widgetOrientation) {
            ORIENTATION_HORIZONTAL -> loadingMoreHorizontalPB
            ORIENTATION_VERTICAL -> loadingMoreVerticalLayout
            else -> null
        }
        loadingMorePB?.visibility = View.GONE
    }

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    /**
     * Works on the RecyclerView's current adapter, not on this class's adapter field, and forwards
     * the selection to whichever of the two adapter types it is; with no adapter set, nothing
     * happens.
     */
    fun selectItem(position: Int) {
        recyclerView?.apply {
            if (adapter == null || adapter is GridCarouselAdapter)
                (adapter as GridCarouselAdapter?)?.selectItem(position)
            if (adapter == null || adapter is MultiItemAdapter)
                (adapter as MultiItemAdapter?)?.selectItem(position)
        }
    }

    override fun setOnItemClickedListener(onItemClickedListener: OnItemClickedListener?): BasicWidget {
        return super.setOnItemClickedListener(onItemClickedListener)
    }

    /**
     * The items added after oldSize are reported as inserted there; a "view all" cell after them
     * moves on. For example, oldSize 20 with 30 items reports 10 insertions starting at 20.
     */
    override fun notifyDatasetChanged(oldSize: Int) {
        adapter?.let { adap ->
            adap.notifyItemRangeInserted(oldSize, items.size - oldSize)
            setLoadingMoreInterface()
        }
        // Both adapters may exist, in which case both are told about the same insertion range.
        multiItemAdapter?.let { adap ->
            adap.notifyItemRangeInserted(oldSize, items.size - oldSize)
            setLoadingMoreInterface()
        }
    }

    /**
     * Like the setters below, it returns the result of super as a GridCarousel for chaining. If
     * super returns anything else, calls continue on the shared defaultInstance instead of this
     * widget.
     */
    override fun setItems(widget: Widgets): GridCarousel {
        return super.setItems(widget) as? GridCarousel ?: defaultInstance
    }

    /**
     * Layout suppression is lifted while super adds the items, so the RecyclerView can lay them
     * out, and the stored setting is restored afterwards.
     */
    override fun addItems(playListItems: List<Contents>?): GridCarousel {
        recyclerView?.suppressLayout(false)
        super.addItems(playListItems)
        recyclerView?.suppressLayout(_suppressPlaylistRvLayout)
        return this
    }

    override fun setColumns(columns: Float): GridCarousel {
        return super.setColumns(columns) as? GridCarousel ?: defaultInstance
    }

    override fun setTitle(title: String?): GridCarousel {
        return super.setTitle(title) as? GridCarousel ?: defaultInstance
    }

    override fun setId(id: String?): GridCarousel {
        return super.setId(id) as? GridCarousel ?: defaultInstance
    }

    override fun setRatio(ratio: Float): GridCarousel {
        return super.setRatio(ratio) as? GridCarousel ?: defaultInstance
    }

    override fun setRows(rows: Float): GridCarousel {
        return super.setRows(rows) as? GridCarousel ?: defaultInstance
    }

    override fun setScrollOrientation(o: Int): GridCarousel {
        return super.setScrollOrientation(o) as? GridCarousel ?: defaultInstance
    }

    override fun setViewAllPosition(viewAllPosition: Int): GridCarousel {
        return super.setViewAllPosition(viewAllPosition) as? GridCarousel ?: defaultInstance
    }

    override fun setHorizontalMargin(horizontalMargin: Int): GridCarousel {
        return super.setHorizontalMargin(horizontalMargin) as? GridCarousel ?: defaultInstance
    }

    override fun setVerticalMargin(verticalMargin: Int): GridCarousel {
        return super.setVerticalMargin(verticalMargin) as? GridCarousel ?: defaultInstance
    }

    override fun setTitleStartMargin(titleStartMargin: Int): GridCarousel {
        return super.setTitleStartMargin(titleStartMargin) as? GridCarousel ?: defaultInstance
    }

    override fun setTotalItems(totalItems: Int): GridCarousel {
        return super.setTotalItems(totalItems) as? GridCarousel ?: defaultInstance
    }

    override fun setDisplayTitle(displayTitle: Boolean): GridCarousel {
        return super.setDisplayTitle(displayTitle) as? GridCarousel ?: defaultInstance
    }

    override fun setDisplayBookmark(displayBookmark: Boolean): GridCarousel {
        return super.setDisplayBookmark(displayBookmark) as? GridCarousel ?: defaultInstance
    }

    override fun setDisplayAssetTitle(displayAssetTitle: Boolean): GridCarousel {
        return super.setDisplayAssetTitle(displayAssetTitle) as? GridCarousel ?: defaultInstance
    }

    override fun setDisplayAssetRating(displayAssetRating: Boolean): GridCarousel {
        return super.setDisplayAssetRating(displayAssetRating) as? GridCarousel ?: defaultInstance
    }

    override fun setDisplayMetadataBellow(displayMetadataBellow: Boolean): GridCarousel {
        return super.setDisplayMetadataBellow(displayMetadataBellow) as? GridCarousel
            ?: defaultInstance
    }

    override fun setImageScaleType(scaleType: String?): GridCarousel {
        return super.setImageScaleType(scaleType) as? GridCarousel ?: defaultInstance
    }

    override fun setMaxElementsOnScreen(maxElementsOnScreen: Int): GridCarousel {
        return super.setMaxElementsOnScreen(maxElementsOnScreen) as? GridCarousel
            ?: defaultInstance
    }

    override fun setItemBackgroundColor(itemBackgroundColor: Int): GridCarousel {
        return super.setItemBackgroundColor(itemBackgroundColor) as? GridCarousel
            ?: defaultInstance
    }

    override fun setAddHeader(addHeader: Boolean): BasicWidget {
        return super.setAddHeader(addHeader)
    }

    override fun setVideoFeaturesView(videoFeaturesView: VideoFeaturesView?): GridCarousel {
        return super.setVideoFeaturesView(videoFeaturesView) as? GridCarousel ?: defaultInstance
    }

    /**
     * Returns the stored setting, which may differ from the RecyclerView's state while addItems is
     * running.
     */
    fun getSuppressPlaylistRvLayout(): Boolean {
        return _suppressPlaylistRvLayout
    }

    /**
     * Set true to disable playlist recyclerview layout and false to enable it.
     */
    fun setSuppressPlaylistRvLayout(suppress: Boolean) {
        // Stored as well as applied, so loadStyles and addItems can reapply it later.
        _suppressPlaylistRvLayout = suppress
        recyclerView?.suppressLayout(suppress)
    }

    /**
     * The view-all constants select where "view all" appears: START and END as a cell in the grid,
     * TOP as the option label next to the title.
     */
    companion object {
        const val VIEW_ALL_POSITION_NONE = -1

        const val VIEW_ALL_POSITION_TITLE = -1

        /**
         * Add a view all cell at the beginning of the grid carousel
         */
        const val VIEW_ALL_POSITION_START = 1

        /**
         * Add a view all cell at the end of the grid carousel
         */
        const val VIEW_ALL_POSITION_END = 2

        /**
         * Display a view all button at the top, next to the title
         */
        const val VIEW_ALL_POSITION_TOP = 3

        /**
         * Values for _widgetOrientation; setLayoutManager throws for any other value when no
         * header is added.
         */
        const val ORIENTATION_HORIZONTAL = 1
        const val ORIENTATION_VERTICAL = 2

        val TAG: String = "GridCarousel"

        /**
         * Built lazily, once, from the application context; it is the object the setters return
         * when super does not return a GridCarousel, so every such chain shares it.
         */
        val defaultInstance by lazy {
            GridCarousel(App.instance.context)
        }
    }
}
