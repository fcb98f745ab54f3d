/*
 * Shows each playlist widget as a text tab in a RecyclerView, with height, trailing spacing and
 * colours fixed when the view is created. Each tab view's selected state mirrors its widget's
 * isSelected, so the state-based background and text colours follow selection. Clicks reach the
 * listener through TabViewHolder. updateSelectedPlaylist writes new contents into the selected
 * widgets of the shared list.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.widgets.adapters.holders.TabViewHolder
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserverAdapter

class PlaylistTabsAdapter(
    private val objects: ArrayList<Widgets>?,
    private val onItemClickedListener: TabViewHolder.OnTabClickedListener,
    private val tabsHeight: Int,
    private val tabsSpacing: Int,
    private var tabsSelectedColor: Int,
    private var tabsNotSelectedColor: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), WidgetObserverAdapter {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TabViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_tab, parent, false).also {
            // Height and the right-hand margin go on the params created by inflating against
            // parent. The cast expects RecyclerView.LayoutParams.
            it.layoutParams.height = tabsHeight
            (it.layoutParams as RecyclerView.LayoutParams).setMargins(0, 0, tabsSpacing, 0)
            (it as TextView).also { textView ->
                val sld = StateListDrawable()
                // Pressed or selected tabs show tabsSelectedColor, and other states show
                // tabsNotSelectedColor.
                sld.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(tabsSelectedColor))
                sld.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(tabsSelectedColor))
                sld.addState(intArrayOf(), ColorDrawable(tabsNotSelectedColor))
                // A non-zero Globals.playlistTabsBackgroundId replaces the state colours with that
                // drawable. Zero means the StateListDrawable built above is used.
                if (Globals.playlistTabsBackgroundId != 0)
                    textView.background = ContextCompat.getDrawable(textView.context, Globals.playlistTabsBackgroundId)
                else {
                    textView.setBackgroundColor(tabsNotSelectedColor)
                    textView.background = sld
                }

                // Only a positive style id is applied, so zero leaves the layout's own text
                // appearance.
                if (Globals.textViewStyle > 0)
                    textView.setTextAppearance(Globals.textViewStyle)
                // The first matching state wins: pressed, then selected, then not selected. Traced
                // through colors, a selected or pressed tab's text takes tabsNotSelectedColor and
                // an unselected tab's text takes tabsSelectedColor.
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_selected)
                )
                val colors = intArrayOf(tabsNotSelectedColor, tabsNotSelectedColor, tabsSelectedColor, tabsSelectedColor)
                textView.setTextColor(ColorStateList(states, colors))
            }
        },
        onItemClickedListener
    )

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // When objects is null, getItemCount returns 0, so binding is not requested.
        val item = objects?.get(position)
        (viewHolder as TabViewHolder).itemView.isSelected = item?.isSelected ?: false
        // A null playlist or name leaves the title text as it was, which on a recycled holder is
        // the earlier tab's text.
        item?.playlist?.name?.let {
            viewHolder.title.text = it
        }
    }

    override fun getItemCount(): Int = objects?.size ?: 0

    override fun updateSelectedPlaylist(objects: List<Contents>) {
        // Every selected widget is given the same contents list. If no widget is selected, nothing
        // changes.
        this.objects?.forEach { widget ->
            if (widget.isSelected) widget.playlist?.setContents(objects)
        }
    }
}
