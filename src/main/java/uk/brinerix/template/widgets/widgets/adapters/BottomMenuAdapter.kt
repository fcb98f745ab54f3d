/*
 * Binds untyped bottom-menu options into fixed-width text cells and keeps one selected position,
 * which it shows by rebinding every cell. The host sets listener after construction. The selection
 * moves only when that listener calls back with true; the adapter then selects the clicked cell
 * and reports its position to onSelectedUpdatedListener. Each option's text is read through
 * ObjectUtils.getString under the key "name", so the list can mix menu objects with the MoreItem
 * entry.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.ceil
import uk.brinerix.template.R
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnMenuOptionClickedListener
import uk.brinerix.template.widgets.widgets.views.menus.BottomMenu
import uk.brinerix.template.widgets.widgets.views.menus.Menu

/**
 * The options of the bottom menu, by name, the selected one in selectedColor. In SCROll mode each
 * option takes 1 / visibleItems of the menu's width and the rest scroll; in MORE mode the options
 * shown share the width.
 *
 * A click on an option asks the listener, which answers through the callback it is handed whether
 * the selection moves to it. A click on the "More" entry (BottomMenu.MoreItem) goes to
 * onMoreClickedListener.
 */
class BottomMenuAdapter(
    private var items: ArrayList<Any>,
    private val context: Context,
    private var selectedPosition: Int,
    private var selectedColor: Int,
    var navigationMode: BottomMenu.NavigationMode,
    var visibleItems: Float,
    private val onMoreClickedListener: OnMoreClickedListener?,
    private val onSelectedUpdatedListener: OnSelectedUpdatedListener?
) : RecyclerView.Adapter<BottomMenuAdapter.ViewHolder>() {

    /**
     * Called for the MoreItem cell, which never goes to listener and never becomes the selected
     * cell.
     */
    interface OnMoreClickedListener {
        fun onMoreClicked()
    }

    /**
     * Told the new adapter position only after listener has accepted the move and the adapter has
     * already rebound itself.
     */
    interface OnSelectedUpdatedListener {
        fun onSelectedUpdated(newPosition: Int)
    }

    /**
     * While null, a click on an ordinary option does nothing and the selection stays where it is.
     */
    var listener: OnMenuOptionClickedListener? = null

    /**
     * Colour of every option other than the selected one until setNotSelectedColor replaces it.
     */
    private var notSelectedColor: Int = Menu.DEFAULT_NOT_SELECTED_COLOR

    /**
     * Like the setters below, this rebinds every cell; selectedPosition is not clamped, so a
     * position beyond the new list leaves nothing selected.
     */
    fun setItems(items: ArrayList<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setAdapterSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun setSelectedColor(selectedColor: Int) {
        this.selectedColor = selectedColor
        notifyDataSetChanged()
    }

    fun setNotSelectedColor(notSelectedColor: Int) {
        this.notSelectedColor = notSelectedColor
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_bottom_menu, parent, false) as TextView
        // A RecyclerView that has not been measured reports 0, so the screen width stands in until
        // it has.
        val width = parent.measuredWidth.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        // Example on a 1080 px menu: in SCROll mode with visibleItems 4.5, each cell is 240 px. In
        // MORE mode with 3 options and visibleItems 4.5, min(3, 5) = 3 gives 360 px. The width is
        // fixed when the holder is created, so later changes to navigationMode or visibleItems
        // only reach new holders.
        val shown = if (navigationMode == BottomMenu.NavigationMode.SCROll) visibleItems
        else minOf(items.size.toFloat(), ceil(visibleItems))
        // A count of 0 or less keeps the width from the layout file and avoids dividing by zero.
        if (shown > 0) view.layoutParams.width = (width / shown).toInt()
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = ObjectUtils.getString(item, "name")
        val selected = position == selectedPosition
        holder.name.isSelected = selected
        holder.name.setTextColor(if (selected) selectedColor else notSelectedColor)
        holder.name.setOnClickListener {
            // The position is read at click time, not captured at bind, because cells can move
            // after binding; NO_POSITION means the holder is on its way out.
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val option = items[clickedPosition]
            if (option is BottomMenu.MoreItem) {
                onMoreClickedListener?.onMoreClicked()
            } else {
                // The callback may run later; it selects the position captured at the click, not
                // whatever sits there by then.
                listener?.onMenuOptionClicked(option, clickedPosition, { changeFocus ->
                    if (changeFocus) {
                        setAdapterSelectedPosition(clickedPosition)
                        onSelectedUpdatedListener?.onSelectedUpdated(clickedPosition)
                    }
                }, false, false)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)
}
