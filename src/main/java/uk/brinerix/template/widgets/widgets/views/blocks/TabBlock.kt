/*
 * Shows a horizontal strip of tabs, one per Widgets entry, above a container that holds the
 * content widget for the selected tab. Lists enter through setItems, which builds a fresh
 * PlaylistTabsAdapter each time; the first adapter, or one set while the container is empty,
 * selects defaultBlockIndex through onTabClicked. onTabClicked marks one entry selected, tells the
 * external tab listener, then builds a GridCarousel or a Pager from that entry's layout and
 * playlist and swaps it into the container. Tab sizes and colours come from XML attributes read in
 * the two- and three-argument constructors.
 */
package uk.brinerix.template.widgets.widgets.views.blocks

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.widgets.adapters.PlaylistTabsAdapter
import uk.brinerix.template.widgets.widgets.adapters.holders.TabViewHolder
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.basic.Pager
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserver

class TabBlock : LinearLayout, TabViewHolder.OnTabClickedListener, WidgetObserver, TabWidget {

    companion object {
        val TAG: String = "TabBlock"
    }

    /**
     * Assigning this property never stores the given list: the setter copies its elements into the
     * existing list through setItems with default index 0, so a null value leaves an empty list,
     * not null.
     */
    var items: ArrayList<Widgets>? = arrayListOf()
        set(value) {
            setItems(0, value)
        }

    private var defaultBlockIndex : Int = 0
    private var tabsContentDistance : Int = 0
    private var tabsStartMargin : Int = 0
    private var tabsHeight : Int = 0
    private var tabsSpacing : Int = 0
    private var tabsBackgroundColor : Int = 0
    private var tabSelectedBackgroundColor : Int = 0
    private var tabNotSelectedBackgroundColor : Int = 0
    /**
     * Index of the last tab passed to onTabClicked; it is not bounds-checked, so it can point past
     * the end of items.
     */
    override var currentPage : Int = 0
    var videoFeaturesView : VideoFeaturesView? = null
    private var onViewAllClickListener: OnViewAllClickedListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var listener: OnItemClickedListener? = null
    private var onTabClickListener: OnTabClickListener? = null
    var addHeader: Boolean = false

    /**
     * Only a GridCarousel shown as the container's single child yields params; a Pager, an empty
     * container or a missing container gives null.
     */
    override val loadMoreParams: OnLoadMoreListener.LoadMoreParams?
        get() {
            val gridCarousel = container?.getChildAt(0) as? GridCarousel
            return gridCarousel?.loadMoreParams
        }

    /**
     * Both overloads run the TabWidget interface's own implementation, named explicitly with
     * super<TabWidget>.
     */
    override fun updatePagerHeightForChild() {
        super<TabWidget>.updatePagerHeightForChild()
    }

    override fun updatePagerHeightForChild(height: Int) {
        super<TabWidget>.updatePagerHeightForChild(height)
    }

    private var tabs: RecyclerView? = null
    private var container: RelativeLayout? = null

    /**
     * Replaced on every setItems or build call, and null until the first one.
     */
    protected var adapter: PlaylistTabsAdapter? = null
        set(value) {
            field = value
        }

    /**
     * This constructor skips init and never inflates the layout, so tabs and container stay null
     * and the adapter stays null until setItems or build.
     */
    constructor(context: Context?) : super(context)

    /**
     * Because init runs first, its adapter is built with zero sizes and colours; the styled values
     * reach only adapters built later by setItems or build.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
        getAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStlye: Int): super(context, attrs, defStlye) {
        init()
        getAttributes(context, attrs)
    }

    private fun init() {
        // Going through the setter builds the first adapter here, before attributes are read. That
        // runs a default-tab click at index 0 with an empty list, before the container exists.
        items = arrayListOf()
    }

    /**
     * Resource dimensions and colours serve as fallbacks when the XML leaves an attribute out; the
     * start margin falls back to 0.
     */
    private fun getAttributes(context: Context, attrs: AttributeSet?) {
        getAttributes(
            context,
            attrs,
            resources.getDimensionPixelSize(R.dimen.title_items_distance),
            0,
            resources.getDimensionPixelSize(R.dimen.tab_height),
            resources.getDimensionPixelSize(R.dimen.tabs_spacing),
            resources.getColor(R.color.tab_default_background_color),
            resources.getColor(R.color.tab_default_selected_background),
            resources.getColor(R.color.tab_default_not_selected_background)
        )
    }

    private fun getAttributes(
        context: Context,
        attrs: AttributeSet?,
        tabsDistance: Int,
        mTabsStartMargin: Int,
        mTabsHeight: Int,
        mTabsSpacing: Int,
        mTabsBackgroundColor: Int,
        mTabSelectedBackgroundColor: Int,
        mTabNotSelectedBackgroundColor: Int
    ) {
        val mAttributes: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.general_styling)
        val mAttributesPager: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.pager_styling)

        val value: TypedValue = TypedValue()
        getContext().theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)
        val valueAppStyles: TypedValue = TypedValue()
        getContext().theme.resolveAttribute(R.attr.colorAccent, valueAppStyles, true)

        // indices into R.styleable.general_styling
        this.tabsContentDistance = mAttributes.getDimensionPixelSize(3, tabsDistance)
        this.tabsStartMargin = mAttributes.getDimensionPixelSize(6, mTabsStartMargin)
        this.tabsHeight = mAttributes.getDimensionPixelSize(4, mTabsHeight)
        this.tabsSpacing = mAttributes.getDimensionPixelSize(5, mTabsSpacing)
        this.tabsBackgroundColor = mAttributes.getColor(2, mTabsBackgroundColor)
        this.tabSelectedBackgroundColor = mAttributes.getColor(1, mTabSelectedBackgroundColor)
        this.tabNotSelectedBackgroundColor = mAttributes.getColor(0, mTabNotSelectedBackgroundColor)

        // Inflating into this view must come before the findViewById calls below, which look up
        // the tabs list and the container inside the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.block_tabs, this)

        this.tabs = findViewById(R.id.tabs)
        // If the tabs list's params are not LinearLayout params, the cast gives null and the
        // gravity is left unset.
        val tabsParams = tabs?.layoutParams as? LayoutParams
        tabsParams?.gravity = Globals.tabBlockLayoutGravity
        tabs?.layoutParams = tabsParams

        this.container = findViewById(R.id.widget_container)

        // Both arrays are recycled only after every attribute above has been read from them.
        mAttributesPager.recycle()
        mAttributes.recycle()

        loadStyles()
    }

    /**
     * Left margin is the start margin and bottom margin is the gap between the tab strip and the
     * content below; the params are changed in place, so a cast failure silently skips the
     * margins.
     */
    private fun loadStyles() {
        (tabs?.layoutParams as? LayoutParams)?.setMargins(this.tabsStartMargin, 0, 0, this.tabsContentDistance)
        tabs?.setBackgroundColor(tabsBackgroundColor)
    }

    fun getTabsHeight(): Int {
        return tabsHeight
    }

    fun getTabsSpacing(): Int {
        return tabsSpacing
    }

    fun getTabSelectedBackgroundColor(): Int {
        return tabSelectedBackgroundColor
    }

    fun getTabNotSelectedBackgroundColor(): Int {
        return tabNotSelectedBackgroundColor
    }

    /**
     * Copies the playlists into the existing list rather than keeping the caller's list. The new
     * default index is only used if setPlaylistTabsAdapter decides to auto-select a tab.
     */
    fun setItems(defaultBlockIndex: Int, playlists: ArrayList<Widgets>?) {
        this.defaultBlockIndex = defaultBlockIndex
        this.items?.clear()
        playlists?.let { this.items?.addAll(it) }
        drawBlock()
    }

    /**
     * Rebuilds the adapter like setItems but keeps the current list and default index, then forces
     * a redraw and a new layout pass.
     */
    fun build() {
        drawBlock()
        invalidate()
        requestLayout()
    }

    private fun drawBlock() {
        setAdapter()
    }

    private fun setAdapter() {
        setPlaylistTabsAdapter(
            PlaylistTabsAdapter(
                items,
                this,
                tabsHeight,
                tabsSpacing,
                tabSelectedBackgroundColor,
                tabNotSelectedBackgroundColor
            )
        )
    }

    private fun setPlaylistTabsAdapter(playlistTabsAdapter: PlaylistTabsAdapter) {
        // True for the first adapter ever set, and while the container still shows no widget. Once
        // a widget is shown, later setItems calls replace the adapter without re-selecting a tab.
        val tabsAdapterSet: Boolean = adapter == null || container?.childCount == 0
        // Assigned before onTabClicked runs so that its notifyDataSetChanged reaches the new
        // adapter.
        adapter = playlistTabsAdapter
        if(tabsAdapterSet) {
            onTabClicked(defaultBlockIndex)
        }
        tabs?.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        tabs?.adapter = this.adapter
    }

    /**
     * getOrNull turns an out-of-range position into a null widget: every entry is deselected, and
     * an unconfigured Pager is still placed in the container. For example, init calls this with
     * position 0 on an empty list.
     */
    override fun onTabClicked(position: Int) {
        currentPage = position
        val selectedWidget: Widgets? = this.items?.getOrNull(position)
        this.items?.forEach {
            it.setIsSelected(false)
        }
        selectedWidget?.setIsSelected(true)
        adapter?.notifyDataSetChanged()

        val selectedPlaylist: Playlist? = selectedWidget?.playlist
        val selectedLayout: Layout? = selectedWidget?.layout
        val layoutType: String? = selectedWidget?.layout?.layoutType
        // The contents are passed only if they are an ArrayList; any other list type arrives as
        // null.
        onTabClickListener?.onTabClicked(position, selectedPlaylist?.contents as? ArrayList, this)

        val basicWidget: BasicWidget
        // Only the layout type "grid" gets a GridCarousel with view-all, load-more and next-page
        // wiring; any other type, or null, gets a plain Pager.
        if(layoutType == "grid") {
            basicWidget = GridCarousel(context)
            (basicWidget as GridCarousel).setOnViewAllClickedListener(onViewAllClickListener)
            basicWidget.setOnLoadMoreListener(onLoadMoreListener)
            basicWidget.setNextPageUrl(selectedPlaylist?.pagination?.url?.next)
        } else {
            basicWidget = Pager(context)
        }
        basicWidget.attach(this)
        // -1 marks an unknown count. The total prefers the pagination total, then the number of
        // loaded contents.
        val numberOfElements: Int = selectedLayout?.numberMaxElements ?: -1
        val totalSize: Int = selectedPlaylist?.pagination?.totalSize ?: (selectedPlaylist?.contents?.size ?: -1)
        // "title" and any unknown or missing value both map to -1, meaning no view-all entry in
        // the list.
        val viewAllPosition: Int = when(selectedLayout?.viewAllPosition) {
            "first" -> 1
            "last" -> 2
            "title" -> -1
            "top" -> 3
            else -> -1
        }
        // no view-all entry when every element fits on screen
        val viewAllPositionNumber: Int = if(numberOfElements >= totalSize) -1 else viewAllPosition
        // The widget is configured only when both layout and playlist exist. Each step is chained
        // with ?., so a setter returning null skips the rest. An orientation of "horizontal" maps
        // to 1, anything else to 2.
        if(selectedLayout != null && selectedPlaylist != null) {
            basicWidget.setVideoFeaturesView(this.videoFeaturesView)
                ?.setItems(selectedWidget)
                ?.setAddHeader(addHeader)
                ?.setScrollOrientation(if (selectedWidget?.layout?.orientation == "horizontal") 1 else 2)
                ?.setHorizontalMargin(selectedLayout.elementHorizontalSpacing)
                ?.setVerticalMargin(selectedLayout.elementVerticalSpacing)
                ?.setViewAllPosition(viewAllPositionNumber)
                ?.setColumns(selectedLayout.columns)
                ?.setRows(selectedLayout.rows)
                ?.setId(selectedPlaylist.id.toString())
                ?.setRatio(selectedLayout.assetsFormatRatio)
                ?.setTitle(selectedPlaylist.name)
                ?.setTotalItems(totalSize)
                ?.setDisplayTitle(selectedLayout.showPlaylistTitle != 0)
                ?.setOnItemClickedListener(listener)
                ?.setDisplayBookmark(selectedLayout.showElementsViewBookmark != "none")
                ?.setDisplayAssetTitle(selectedLayout.showElementsTitle != "none")
                ?.setDisplayAssetRating(selectedLayout.showElementsRating != "none")
                ?.setDisplayMetadataBellow(selectedLayout.metadataPosition != "inside")
                ?.setImageScaleType(selectedLayout.imageResizeType)
                ?.setMaxElementsOnScreen(numberOfElements)
                ?.build()
        }

        // Clearing first keeps at most one child, which loadMoreParams reads at index 0 and
        // setPlaylistTabsAdapter counts.
        this.container?.removeAllViews()
        this.container?.addView(basicWidget as View)
    }

    fun setOnItemClickListener(listener: OnItemClickedListener?) {
        this.listener = listener
    }

    fun setOnViewAllClickListener(onViewAllClickListener: OnViewAllClickedListener?) {
        this.onViewAllClickListener = onViewAllClickListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setOnTabClickListener(onTabClickListener: OnTabClickListener?) {
        this.onTabClickListener = onTabClickListener
    }

    /**
     * Passes new contents to the adapter's selected playlist and refreshes the tab strip; the
     * content widget in the container is not rebuilt here.
     */
    override fun update(items: List<Contents>) {
        adapter?.apply {
            updateSelectedPlaylist(items)
            notifyDataSetChanged()
        }
    }
}
