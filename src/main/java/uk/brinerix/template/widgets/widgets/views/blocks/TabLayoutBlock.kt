/*
 * Shows a list of Widgets as swipeable pages in a ViewPager2, with a TabLayout strip linked to it
 * by TabLayoutMediator. Callers set the host Fragment and the listeners first, then call setItems.
 * setItems builds a PlaylistTabLayoutAdapter that receives the listeners at construction, then
 * wires up the pager, the tabs and the page callback. The pager's position is kept in currentPage.
 * That index looks up the matching child fragment of the host, for load-more parameters and for
 * pager height updates. Tab selection events drive the adapter's selected and unselected tab
 * styling.
 */
package uk.brinerix.template.widgets.widgets.views.blocks

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.managers.ColorManager
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.widgets.adapters.PlaylistTabLayoutAdapter
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.fragments.PlaylistTabLayoutPageFragment

class TabLayoutBlock : LinearLayout, TabLayout.OnTabSelectedListener, TabWidget {

    private val TAG = TabLayoutBlock::class.simpleName

    private lateinit var viewPager: ViewPager2
    private var adapter: PlaylistTabLayoutAdapter? = null
    private var fragment: Fragment? = null
    private var onItemClickedListener: OnItemClickedListener? = null
    private var onViewAllClickedListener: OnViewAllClickedListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private lateinit var tabLayout: TabLayout
    private var onTitleClickedListener: OnTitleClickedListener? = null
    private var onTabClickListener: OnTabClickListener? = null
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    var videoFeaturesView: VideoFeaturesView? = null
    var isImage: Boolean = false
    /**
     * Updated both by setItems and by the page-change callback. It also serves as the page the
     * pager opens on after each rebuild.
     */
    override var currentPage: Int = 0
        private set
    var isShowIndicator: Boolean = false
    var tabMode: Int = 0
    var isShowTotalResultsNumber: Boolean = false
    val items: ArrayList<Widgets> = arrayListOf()
    var tabSelectedBackground: Drawable? = null
    var tabNotSelectedBackground: Drawable? = null
    var tabSelectedTextColor: Int = 0
    var tabNotSelectedTextColor: Int = 0
    var addHeader: Boolean = false

    private fun getCurrentFragment(): Fragment?  {
        return getFragment(currentPage)
    }

    override val loadMoreParams: OnLoadMoreListener.LoadMoreParams?
        get() {
            // Returns null when there is no child fragment at the current index, or when that
            // fragment is not a PlaylistTabLayoutPageFragment.
            val fragment = getCurrentFragment() as? PlaylistTabLayoutPageFragment
            return fragment?.getLoadMoreParams()
        }

    /**
     * Assumes the order of the host's child fragments matches the pager positions. getOrNull gives
     * null when the index is out of range or no host fragment is set. An IllegalStateException
     * from the fragment manager is logged and also becomes null.
     */
    private fun getFragment(index: Int): Fragment? {
        var result: Fragment?
        try {
            result = fragment?.childFragmentManager?.fragments?.getOrNull(index)
        } catch (e: IllegalStateException) {
            result = null
            Log.e(TAG, "$e")
        }
        return result
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
        getAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
        getAttributes(context, attrs)
    }

    private fun init() {}

    /**
     * Inflates block_tabs_layout into this view. This supplies the contents_view_pager and
     * contents_tab_layout views that setPlaylistTabLayoutAdapter looks up by id.
     */
    private fun getAttributes(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context)
            .inflate(R.layout.block_tabs_layout, this)
    }

    fun setItems(widgets: List<Widgets>?) {
        setItems(0, widgets)
    }

    /**
     * Sets currentPage before drawing so the rebuilt pager opens on that page. For example,
     * setItems(2, fourWidgets) opens the third page. A null list leaves the pager with no pages.
     */
    fun setItems(
        defaultBlockIndex: Int,
        widgets: List<Widgets>?,
    ) {
        this.currentPage = defaultBlockIndex
        items.clear()
        widgets?.let { items.addAll(it) }
        drawBlock()
    }

    fun setFragment(fragment: Fragment?) {
        this.fragment = fragment
    }

    private fun drawBlock() {
        setAdapter()
    }

    private fun setAdapter() {
        // Resolved on every draw, so any colours assigned to these public fields beforehand are
        // overwritten.
        tabSelectedTextColor = ColorManager.getColor(R.color.color_no_38)
        tabNotSelectedTextColor = ColorManager.getColor(R.color.color_no_31)
        // Without a host fragment no adapter is built, and the views keep whatever they showed
        // before.
        fragment?.let {
            setPlaylistTabLayoutAdapter(
                PlaylistTabLayoutAdapter(
                    context,
                    it,
                    videoFeaturesView,
                    items,
                    listener = onItemClickedListener,
                    onViewAllClickedListener = onViewAllClickedListener,
                    onLoadMoreListener = onLoadMoreListener,
                    onTitleClickedListener = onTitleClickedListener,
                    isImage = isImage,
                    tabSelectedBackground = tabSelectedBackground,
                    tabNotSelectedBackground = tabNotSelectedBackground,
                    tabSelectedTextColor = tabSelectedTextColor,
                    tabNotSelectedTextColor = tabNotSelectedTextColor,
                    showTotalResultsNumber = isShowTotalResultsNumber,
                    addHeader = addHeader
                )
            )
        }
    }

    private fun setPlaylistTabLayoutAdapter(adapter: PlaylistTabLayoutAdapter) {
        this.adapter = adapter
        val viewPager = findViewById<ViewPager2>(R.id.contents_view_pager)

        try {
            // Keeps every page alive off screen. With 4 items the limit is 3, so all 4 pages stay
            // created. With 0 or 1 items the limit is 1. ViewPager2 rejects limits below 1 with
            // IllegalArgumentException, and the catch falls back to 1.
            if (items.size > 1) {
                viewPager.offscreenPageLimit = items.size - 1
            } else {
                viewPager.offscreenPageLimit = 1
            }
        } catch (e: IllegalArgumentException) {
            viewPager.offscreenPageLimit = 1
        }

        // Removes the callback from the previous setItems call, so each page change is reported
        // only once.
        pageChangeCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
        val callback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Log.e("Selected_Page", "$position")
                currentPage = position
                // The pager position indexes items directly, because the adapter was built from
                // this same list.
                val playlist = items[position].playlist
                val contents = playlist?.contents as? ArrayList<Contents>
                onTabClickListener?.onTabClicked(position, contents, this@TabLayoutBlock)
            }
        }
        pageChangeCallback = callback
        viewPager.registerOnPageChangeCallback(callback)

        viewPager.adapter = this.adapter
        // Jumps without animation. The callback is already registered at this point, so it sees
        // this jump.
        viewPager.setCurrentItem(this.currentPage, false)
        this.viewPager = viewPager
        tabLayout = findViewById(R.id.contents_tab_layout)
        // The configuration lambda is empty; the tab contents come from the custom views set
        // below.
        TabLayoutMediator(
            tabLayout, viewPager
        ) { _, _ ->
        }.attach()

        if(isImage || !isShowIndicator) {
            // No indicator
            tabLayout.setSelectedTabIndicatorHeight(0)
        }
        if (tabLayout.tabCount > 0) {
            for (j in 0 until tabLayout.tabCount) {
                val tab = tabLayout.getTabAt(j)
                // Each tab's appearance comes entirely from the adapter's view for that index.
                tab?.setCustomView(adapter.getTabView(j))
            }
        }
        // Initial styling marks tab 0 as selected and every other tab as unselected. Later changes
        // arrive through onTabSelected and onTabUnselected.
        if (tabLayout.tabCount > 0) {
            for (j in 0 until tabLayout.tabCount) {
                if (j == 0) {
                    this.adapter?.setOnSelectView(tabLayout, 0)
                } else {
                    this.adapter?.setOnUnSelectView(tabLayout, j)
                }
            }
        }
        // A single tab, or none, is hidden because there is nothing to switch between.
        tabLayout.visibility = if (tabLayout.tabCount <= 1) View.GONE else View.VISIBLE
        tabLayout.addOnTabSelectedListener(this)
    }

    fun setCurrentFragment(position: Int) {
        // Posting defers the smooth scroll until after the queued layout work. viewPager is
        // lateinit, so setItems must have built the pager before this is called.
        viewPager.post { viewPager.setCurrentItem(position, true) }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickedListener?) {
        this.onItemClickedListener = onItemClickListener
    }

    fun setOnViewAllClickListener(onViewAllClickListener: OnViewAllClickedListener?) {
        this.onViewAllClickedListener = onViewAllClickListener
    }

    fun setOnTitleClickedListener(onTitleClickedListener: OnTitleClickedListener?) {
        this.onTitleClickedListener = onTitleClickedListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setOnTabClickListener(onTabClickListener: OnTabClickListener?) {
        this.onTabClickListener = onTabClickListener
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val position = tab.position
        // Restyles the newly selected tab through the adapter. The pager page itself is switched
        // by the mediator.
        adapter?.setOnSelectView(tabLayout, position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        val position = tab.position
        adapter?.setOnUnSelectView(tabLayout, position)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        //Nothing to do...
    }


    override fun updatePagerHeightForChild(fragmentPosition: Int) {
        // Does nothing when no child fragment exists at that position.
        getFragment(fragmentPosition)?.let { updatePagerHeightForChild(it, viewPager) }
    }

    private fun updatePagerHeightForChild(
        fragment: Fragment,
        pager: ViewPager2,
    ) {
        // A fragment with no view yet is skipped.
        fragment.view?.let { view ->
            view.addViewObserver {
                // The width is measured exactly and the height unspecified, so measuredHeight is
                // the page's full content height.
                view.measure(
                    MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )

                // Match the pager height to the measured page height
                if (pager.layoutParams.height != view.measuredHeight) {
                    val layoutParams = pager.layoutParams
                    layoutParams.height = view.measuredHeight
                    pager.layoutParams = layoutParams
                }
            }
        }
    }

}
