/*
 * Shows a list of content blocks by inflating one of three block views into a single container and
 * handing it the listeners, styling and shared state kept here. Callers set listeners, the video
 * view, the header flag, the fragment and tab styling first, then call setItems, which stores the
 * blocks and runs drawBlock. Values set after that reach the child only on the next draw.
 * drawBlock picks a spinner block or a tab layout block when there is exactly one block of type
 * combobox or tab, and a list block otherwise, converting blocks to widgets through ParsingUtils.
 * The addItems methods later find a carousel that is already drawn and append paged content to it,
 * and removeItemBlock drops a block and redraws.
 */
package uk.brinerix.template.widgets.widgets.views.blockcontainers

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.BlockContainerBinding
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.utils.ParsingUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.blocks.ListBlock
import uk.brinerix.template.widgets.widgets.views.blocks.SpinnerBlock
import uk.brinerix.template.widgets.widgets.views.blocks.TabBlock
import uk.brinerix.template.widgets.widgets.views.blocks.TabLayoutBlock

/**
 * Block container which contains logic to choose and inflate different block types
 */
class BlockList : LinearLayout, OnItemClickedListener, OnViewAllClickedListener,
    OnLoadMoreListener {
    /**
     * Holds the root of the inflated block_container layout. Every drawBlock clears it and
     * inflates the chosen block into it, so its first child is the block view that
     * getMainRecyclerView and addItems inspect. It stays null for views built with the
     * one-argument constructor.
     */
    private var rootView: RelativeLayout? = null
    private var _videoFeaturesView: VideoFeaturesView? = null
    private var _addHeader = false
    /**
     * The blocks currently drawn; setItems replaces them and removeItemBlock edits them, and both
     * then redraw.
     */
    private var items: ArrayList<Blocks> = ArrayList()
    var itemClickListener: OnItemClickedListener? = null
        private set
    /**
     * Pixel gap handed only to a ListBlock; it is read from attributes, so it stays 0 when the
     * one-argument constructor is used.
     */
    var itemsDistance = 0
        private set
    private lateinit var blockContainerBinding: BlockContainerBinding
    var viewAllClickListener: OnViewAllClickedListener? = null
        private set
    private var onTitleClickedListener: OnTitleClickedListener? = null

    private var fragmentManager: FragmentManager? = null
    /**
     * Passed with the widgets to spinner and tab layout blocks; the one-argument setItems resets
     * it to 0.
     */
    private var defaultBlockIndex = 0

    /**
     * Fragment reference handed to the tab layout block
     */
    private var fragment: Fragment? = null
    var onLoadMoreListener: OnLoadMoreListener? = null
    private var onTabClickListener: OnTabClickListener? = null
    var isImage = false

    /**
     * The reference to the selected tabLayout mode
     * */
    var tabMode = 0
    /**
     * These tab styling fields, like tabMode and isImage, are copied into the TabLayoutBlock only
     * when drawBlock takes the tab branch, so a change made after drawing shows only after the
     * next setItems or removeItemBlock.
     */
    var tabSelectedBackground: Drawable? = ColorDrawable(0)
    var tabNotSelectedBackground: Drawable? = ColorDrawable(0)
    var tabSelectedTextColor = -0x1
    var tabNotSelectedTextColor = -0x777778
    /**
     * -1 means no position has been chosen yet; drawBlock then fills it from the tab block's
     * current page and reapplies it on later redraws.
     */
    var tabSelectedPosition = -1
    var isShowIndicator = true
    var isShowTotalResultsNumber = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
        getAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
        getAttributes(context, attrs)
    }

    /**
     * Skips getAttributes, so no binding is inflated, rootView stays null and itemsDistance stays
     * 0.
     */
    constructor(context: Context) : super(context)

    private fun init() {}

    /**
     * Reads the items distance from the styled attributes, then inflates block_container attached
     * to this layout. The typed arrays are recycled only after the read, because a recycled
     * TypedArray must not be used again.
     */
    private fun getAttributes(context: Context, attrs: AttributeSet?) {
        val array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.general_styling)
        val typedValue: TypedValue = TypedValue()

        // Load the styled attributes and set their properties
        val accentArray = context.obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorAccent))
        // Index 15 of general_styling holds the items distance
        this.itemsDistance = array.getDimensionPixelSize(
            15,
            resources.getDimensionPixelSize(R.dimen.title_items_distance)
        )
        this.blockContainerBinding =
            BlockContainerBinding.inflate(LayoutInflater.from(context), this, true)
        // The cast throws if the layout's root view is not a RelativeLayout.
        this.rootView = blockContainerBinding.root as RelativeLayout
        accentArray.recycle()
        array.recycle()
        loadStyles()
    }

    private fun loadStyles() {}

    /**
     * Returns the RecyclerView of the drawn list block, or null when nothing has been drawn yet or
     * a spinner or tab layout block is showing instead.
     */
    fun getMainRecyclerView(): RecyclerView? {
        var rv: RecyclerView? = null
        if (rootView != null) {
            if (rootView!!.childCount > 0 && rootView!!.getChildAt(0) is ListBlock) {
                val v: View? = rootView!!.getChildAt(0)
                val listBlock: ListBlock? = if (v is ListBlock) v else null
                if (listBlock != null) {
                    rv = listBlock.rv
                }
            }
        }
        return rv
    }

    /** Will draw appropriate widget or block, according to the block type property  */
    protected fun drawBlock() {
        // A missing container counts as -1 children, so the clear step is skipped when rootView is
        // null.
        if ((if (rootView == null) -1 else rootView!!.childCount) > 0) {
            rootView!!.removeAllViews()
        }
        // Spinner and tab layouts are used only for exactly one block; with two or more blocks the
        // list branch runs even if one of them is a combobox or tab.
        if (items.size == 1 && items.get(0).blockType == "combobox") {
            // When a parent is given and attachToRoot is true, inflate returns that parent, so
            // findViewById searches rootView, which now holds the newly added layout.
            val view: View? = LayoutInflater.from(context)
                .inflate(R.layout.list_item_block_spinner, rootView, true)
                .findViewById(R.id.spinner_block)
            val spinnerBlock: SpinnerBlock = view as SpinnerBlock
            spinnerBlock.setOnItemClickListener(itemClickListener)
            spinnerBlock.setOnViewAllClickListener(viewAllClickListener)
            spinnerBlock.setOnLoadMoreListener(onLoadMoreListener)
            spinnerBlock.videoFeaturesView = _videoFeaturesView
            spinnerBlock.addHeader = _addHeader
            spinnerBlock.setItems(defaultBlockIndex, getPlaylistsFromBlocks(false))
        } else if (items.size == 1 && items.get(0).blockType == "tab") {

            val inflatedChild = LayoutInflater.from(context)
                .inflate(R.layout.list_item_block_tabs_layout, rootView, true)

            val tabBlock = inflatedChild.findViewById(R.id.tab_block_layout) as TabLayoutBlock

            tabBlock.videoFeaturesView = _videoFeaturesView
            tabBlock.addHeader = _addHeader
            tabBlock.setFragment(this.fragment)

            tabBlock.setOnItemClickListener(itemClickListener)
            tabBlock.setOnViewAllClickListener(viewAllClickListener)
            tabBlock.setOnLoadMoreListener(onLoadMoreListener)
            tabBlock.setOnTabClickListener(onTabClickListener)
            tabBlock.tabSelectedBackground = tabSelectedBackground
            tabBlock.tabNotSelectedBackground = tabNotSelectedBackground
            tabBlock.tabSelectedTextColor = tabSelectedTextColor
            tabBlock.tabNotSelectedTextColor = tabNotSelectedTextColor
            tabBlock.setOnTitleClickedListener(onTitleClickedListener)
            tabBlock.isImage = isImage
            tabBlock.tabMode = tabMode
            tabBlock.isShowIndicator = isShowIndicator
            tabBlock.isShowTotalResultsNumber = isShowTotalResultsNumber
            // Example: on the first draw the position is -1, so it takes tabBlock.currentPage,
            // read before setItems, say 0. If a caller later sets it to 2, each later redraw keeps
            // 2. setCurrentFragment is called only after setItems, using that remembered position.
            tabSelectedPosition = if (tabSelectedPosition > -1) tabSelectedPosition
            else tabBlock.currentPage

            tabBlock.setItems(defaultBlockIndex, getPlaylistsFromBlocks(false))
            tabBlock.setCurrentFragment(tabSelectedPosition)
        } else {
            val block: ListBlock = LayoutInflater.from(context)
                .inflate(R.layout.list_item_block_list, rootView, true)
                .findViewById(R.id.list_block) as ListBlock
            block.videoFeaturesView = _videoFeaturesView
            block.addHeader = _addHeader
            block.setOnItemClickListener(itemClickListener)
            block.setOnViewAllClickListener(viewAllClickListener)
            block.setOnLoadMoreListener(onLoadMoreListener)
            block.setMarginBetweenItems(itemsDistance)
            block.setOnTitleClickedListener(onTitleClickedListener)
            // Example: three blocks pass true to force horizontal orientation, while a single list
            // block or an empty list passes false.
            block.setItems(getPlaylistsFromBlocks(items.size > 1))
        }
    }

    /**
     * Delegates to ParsingUtils with the current items; only the orientation flag differs between
     * the three branches.
     */
    private fun getPlaylistsFromBlocks(forceHorizontalOrientation: Boolean): ArrayList<Widgets> {
        return ParsingUtils.getPlaylistsFromBlocks(items, forceHorizontalOrientation)
    }

    /**
     * This setter and the other listener and option setters only store the value. They take effect
     * through drawBlock, so they need to be called before setItems or they apply only on the next
     * redraw.
     */
    fun setOnItemClickListener(itemClickListener: OnItemClickedListener?) {
        this.itemClickListener = itemClickListener
    }

    fun setOnViewAllClickListener(viewAllClickListener: OnViewAllClickedListener?) {
        this.viewAllClickListener = viewAllClickListener
    }

    fun setOnTitleClickedListener(onTitleClickedListener: OnTitleClickedListener?) {
        this.onTitleClickedListener = onTitleClickedListener
    }

    /**
     * Returns this so calls can be chained, like setVideoFeaturesView and setAddHeader.
     */
    fun setOnTabClickListener(onTabClickListener: OnTabClickListener?): BlockList {
        this.onTabClickListener = onTabClickListener
        return this
    }

    /**
     * Relays the event to the stored listener and does nothing when none is set; the two overrides
     * below follow the same rule.
     */
    override fun onItemClicked(
        widget: BasicWidget?,
        playListId: String?,
        position: Int,
        clickedObject: Contents?
    ) {
        if (itemClickListener != null) {
            itemClickListener!!.onItemClicked(widget, playListId, position, clickedObject)
        }
    }

    override fun onViewAllClickedClicked(
        playListId: String?,
        playlistTitle: String?,
        widget: Widgets?
    ) {
        if (viewAllClickListener != null) {
            viewAllClickListener!!.onViewAllClickedClicked(playListId, playlistTitle, widget)
        }
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        if (onLoadMoreListener != null) {
            onLoadMoreListener!!.loadMore(widget, playlistId, nextPageUrl)
        }
    }

    fun setItems(blocks: List<Blocks>?) {
        setItems(0, blocks)
    }

    /**
     * Receives list of blocks and redraws it
     * @param blocks list of blocks to draw
     */
    fun setItems(defaultBlockIndex: Int, blocks: List<Blocks>?) {
        // The old blocks are cleared before copying, so a null list draws with no blocks and ends
        // up in the list branch.
        this.defaultBlockIndex = defaultBlockIndex
        items.clear()
        if (blocks != null) {
            items.addAll(blocks)
        }
        drawBlock()
    }

    fun setFragment(fragment: Fragment?) {
        this.fragment = fragment
    }

    /**
     * Appends a page of content to the carousel showing playlistId and then rebuilds it. Inside a
     * list block it scans only the RecyclerView's currently attached children and takes the first
     * match. Inside spinner or tab blocks it checks only the first child of widget_container. If
     * no carousel matches, the content is dropped.
     */
    fun addItems(playlistId: String, playlistItems: List<Contents>?) {
        var v: GridCarousel? = null
        val view: View? = if (rootView == null) null else rootView!!.getChildAt(0)
        if (view is ListBlock) {
            val listBlock = view
            val rv = listBlock.findViewById(R.id.playlists_rv) as RecyclerView?
            if (rv != null) {
                val childCount = rv.childCount
                if (childCount > 0) {
                    // The do-while runs only when childCount > 0, so each index from 0 up to
                    // childCount - 1 is checked at most once.
                    var index = 0
                    do {
                        val c: Int = index
                        index++
                        if (rv.getChildAt(c) is GridCarousel) {
                            if ((rv.getChildAt(c) as GridCarousel?)?.getPlaylistId() == playlistId) {
                                if (rv.getChildAt(c) is GridCarousel) {
                                    v = rv.getChildAt(c) as GridCarousel
                                }
                                break
                            }
                        }
                    } while (index < childCount)
                }
            }
        } else if (view is SpinnerBlock || view is TabBlock) {
            val widgetsFrame = view?.findViewById(R.id.widget_container) as RelativeLayout?
            if (widgetsFrame != null) {
                if (widgetsFrame.childCount > 0) {
                    if (widgetsFrame.getChildAt(0) is GridCarousel) {
                        if ((widgetsFrame.getChildAt(0) as GridCarousel?)?.getPlaylistId() == playlistId) {
                            if (widgetsFrame.getChildAt(0) is GridCarousel) {
                                v = widgetsFrame.getChildAt(0) as GridCarousel
                            }
                        }
                    }
                }
            }
        }
        if (v != null) {
            v.addItems(playlistItems)
            v.build()
        }
    }

    /**
     * Does the same search as the playlistId overload but matches with areEqual and does not call
     * build afterwards. Null entries are removed from content before it is added. This overload
     * also looks inside a TabLayoutBlock, at the first child of its ViewPager2 and the first child
     * of that view's root_ll.
     */
    fun addItems(widget: BasicWidget?, content: List<Contents?>?) {
        var carousel: GridCarousel? = null
        val view: View? = if (rootView == null) null else rootView!!.getChildAt(0)
        if (view is ListBlock) {
            val block: ListBlock? = view
            val recyclerView: RecyclerView = block!!.binding.playlistsRv
            val totalChild = recyclerView.childCount
            if (totalChild > 0) {
                var index = 0
                do {
                    val child: Int = index
                    index++
                    if (recyclerView.getChildAt(child) is GridCarousel) {
                        val mChildOfChild: View? = recyclerView.getChildAt(child)
                        if (areEqual(widget, mChildOfChild)) {
                            if (recyclerView.getChildAt(child) is GridCarousel) {
                                carousel = recyclerView.getChildAt(child) as GridCarousel
                            }
                            break
                        }
                    }
                } while (index < totalChild)
            }
            // If no attached row matched, the first view with id grid_carousel inside the list
            // block is used instead when it matches the widget.
            if (carousel == null) {
                carousel = block.findViewById<GridCarousel>(R.id.grid_carousel)
                    ?.takeIf { areEqual(widget, it) }
            }
        } else if (view is SpinnerBlock || view is TabBlock) {
            val widgetsFrame = view?.findViewById(R.id.widget_container) as RelativeLayout
            if (widgetsFrame != null) {
                if (widgetsFrame.childCount > 0) {
                    if (widgetsFrame.getChildAt(0) is GridCarousel) {
                        val mChildOfChild: View? = widgetsFrame.getChildAt(0)
                        if (areEqual(widget, mChildOfChild)) {
                            if (widgetsFrame.getChildAt(0) is GridCarousel) {
                                carousel = widgetsFrame.getChildAt(0) as GridCarousel
                            }
                        }
                    }
                }
            }
        } else if (view is TabLayoutBlock) {
            val viewPager2: ViewPager2 = view.findViewById(R.id.contents_view_pager)
            val tab1: View = viewPager2.getChildAt(0)
            val rv: LinearLayout = tab1.findViewById(R.id.root_ll)
            val gc: View? = rv.getChildAt(0)
            if (gc is GridCarousel && areEqual(widget, gc)) {
                carousel = gc
            }
        }
        if (carousel != null) {
            carousel.addItems(content?.filterNotNull())
        }
    }

    /**
     * A widget and a view match only when the view is a BasicWidget with the same rows, playlist
     * id, columns and orientation; any other view returns false. Example: two carousels for the
     * same playlist, with 2 and 3 rows, do not match.
     */
    private fun areEqual(widget: BasicWidget?, mChild: View?): Boolean {
        if (mChild is BasicWidget) {
            val mChWidget: BasicWidget = mChild
            return widget?.getRows() == mChWidget.rows
                    && widget.getPlaylistId() == mChWidget.playlistId
                    && widget.columns == mChWidget.columns
                    && widget.widgetOrientation == mChWidget.widgetOrientation
        }
        return false
    }

    fun setVideoFeaturesView(videoFeatures: VideoFeaturesView?): BlockList {
        _videoFeaturesView = videoFeatures
        return this
    }

    fun setAddHeader(addHeader: Boolean): BlockList {
        _addHeader = addHeader
        return this
    }

    /**
     * Removes only the first block whose position equals blockPosition, then redraws even when
     * none matched. A redraw can switch layouts: going from two blocks to a single combobox block
     * replaces the list block with a spinner block, using the stored defaultBlockIndex.
     */
    fun removeItemBlock(blockPosition: Int) {
        val iter: MutableIterator<Blocks> = items.iterator()
        while (iter.hasNext()) {
            val blocks = iter.next()

            if (blocks.position == blockPosition) {
                iter.remove()
                break
            }
        }
        drawBlock()
    }

    companion object {
        val TAG: String = "BlockList"
    }
}
