/*
 * Backs a ViewPager2 with one playlist page per Widgets entry and builds the matching custom tab
 * views for a TabLayout. getTabView inflates a tab and caches it by position. updateTabViews later
 * redraws the cached tabs whose widget id matches, and setOnSelectView and setOnUnSelectView
 * recolour tabs read back from the TabLayout. A tab shows either a star icon or the playlist name
 * with an optional total count, depending on isImage. createFragment builds each page through
 * PlaylistTabLayoutPageFragment.newInstance, passing this adapter, and then attaches the
 * listeners.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.fragments.PlaylistTabLayoutPageFragment

class PlaylistTabLayoutAdapter(
    private val context: Context, fm: Fragment, var videoFeaturesView: VideoFeaturesView?,
    private val objects: List<Widgets>,
    private val listener: OnItemClickedListener?,
    private val onViewAllClickedListener: OnViewAllClickedListener?,
    private val onLoadMoreListener: OnLoadMoreListener?,
    private val onTitleClickedListener: OnTitleClickedListener?,
    private val isImage: Boolean,
    private val tabSelectedBackground: Drawable?,
    private val tabNotSelectedBackground: Drawable?,
    private val tabSelectedTextColor: Int,
    private val tabNotSelectedTextColor: Int,
    private val showTotalResultsNumber: Boolean,
    private val addHeader: Boolean = true

) : FragmentStateAdapter(fm) {
    /**
     * Tab views by position. Only getTabView fills this map, so updateTabViews can reach only tabs
     * that were already created.
     */
    private val tabs = mutableMapOf<Int, View>()
    /**
     * Holds the last fragment created for each position. A later createFragment for the same
     * position replaces the entry.
     */
    private val fragments: MutableMap<Int, PlaylistTabLayoutPageFragment> = mutableMapOf()

    fun getTabView(position: Int): View? {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated without a parent, so the tab takes its layout params from whatever it is later
        // attached to.
        val tab = layoutInflater.inflate(R.layout.item_tab_layout, null)
        tabs[position] = tab

        // The first asset type becomes the tab's content description. A null playlist or an empty
        // asset type list gives "".
        val hasAssetType = objects[position].playlist?.assetType?.isNotEmpty() ?: false
        val tabName = objects[position].playlist?.name
        val assetType = if (hasAssetType) objects[position].playlist?.assetType?.firstOrNull() else ""
        val totalSize = objects[position].playlist?.pagination?.totalSize

        updateTabView(tab, tabName, totalSize, assetType)
        return tab
    }

    fun updateTabViews(widgetID: Long, itemNumber: Int) {
        // Walks only the cached tabs. Each tab whose widget id equals widgetID is redrawn from
        // that widget's current playlist name and pagination total.
        tabs.forEach { (t, u) ->
            if (objects[t].id == widgetID) {
                // Unlike getTabView, this prefers accessibilityIDs.playlistTitle as the content
                // description. It falls back to the first asset type only when that title is null
                // or empty.
                val assetType =
                    if (objects[t].accessibilityIDs.playlistTitle.isNullOrEmpty()) {
                        if ((objects[t].playlist?.assetType?.isNotEmpty() == true)) objects[t].playlist?.assetType?.firstOrNull()
                            else ""
                    } else {
                        objects[t].accessibilityIDs.playlistTitle
                    }
                val tabName = objects[t].playlist?.name
                val totalSize = objects[t].playlist?.pagination?.totalSize

                updateTabView(u, tabName, totalSize, assetType)
            }
        }
    }

    private fun updateTabView(view: View, tabName: String?, itemNumber: Int?, contentDescription: String?) {
        val tv = view.findViewById<TextView>(R.id.item_tab_tv)
        tv?.contentDescription = contentDescription
        val iv = view.findViewById<ImageView>(R.id.item_tab_iv)
        // In image mode the text is hidden, but the content description set just above still
        // applies.
        if (isImage) {
            tv?.visibility = View.GONE
            iv?.visibility = View.VISIBLE
            iv?.setImageResource(R.drawable.ic_star)
        } else {
            tv?.visibility = View.VISIBLE
            iv?.visibility = View.GONE
            val text = StringBuilder(tabName ?: "")
            // For example, the name "News" with a total of 12 reads "News (12)". With the count
            // turned off or unknown, it reads just "News".
            if (showTotalResultsNumber && itemNumber != null) {
                text.append(" (")
                text.append(itemNumber)
                text.append(")")
            }
            tv?.text = text
        }
    }

    fun setOnSelectView(tabLayout: TabLayout?, position: Int) {
        // Acts on the tab's customView. A null layout, a position with no tab, or a tab without a
        // custom view is ignored.
        val view = tabLayout?.getTabAt(position)?.customView
        if (view != null) {
            // Text colour is left unchanged in image mode, where the text is hidden. The
            // background still switches.
            if (!isImage) {
                view.findViewById<TextView?>(R.id.item_tab_tv)?.setTextColor(tabSelectedTextColor)
            }
            view.findViewById<ViewGroup?>(R.id.tab_layout)?.background = tabSelectedBackground
        }
    }

    fun setOnUnSelectView(tabLayout: TabLayout?, position: Int) {
        val view = tabLayout?.getTabAt(position)?.customView
        if (view != null) {
            if (!isImage) {
                view.findViewById<TextView?>(R.id.item_tab_tv)?.setTextColor(tabNotSelectedTextColor)
            }
            view.findViewById<ViewGroup?>(R.id.tab_layout)?.background = tabNotSelectedBackground

        }
    }

    override fun getItemCount(): Int {
        return objects.size
    }

    /**
     * A page's fragment is created and wired to the listeners each time its position is
     * requested.
     */
    override fun createFragment(position: Int): Fragment {
        var tabLayoutPageFragment = PlaylistTabLayoutPageFragment()
        // The page receives this adapter, the current videoFeaturesView, addHeader and its widget,
        // and is stored in fragments before the listeners are attached.
        fragments[position] = PlaylistTabLayoutPageFragment.newInstance(
            this,
            videoFeaturesView,
            addHeader,
            objects[position]
        )
        tabLayoutPageFragment = fragments[position] ?: PlaylistTabLayoutPageFragment()
        // Listeners are handed to the page through its setters after newInstance, not as
        // constructor arguments.
        tabLayoutPageFragment.apply {
            setOnItemClickListener(listener)
            setOnViewAllClickListener(onViewAllClickedListener)
            setOnLoadMoreListener(onLoadMoreListener)
            setOnTitleClickedListener(onTitleClickedListener)
        }

        return tabLayoutPageFragment
    }
}
