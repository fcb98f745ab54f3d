package uk.brinerix.template.widgets.widgets.adapters.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One tab of a tab block: its item view is the tab's text; a click tells the listener the tab's
 * position.
 */
class TabViewHolder(itemView: View, private val listener: OnTabClickedListener?) : RecyclerView.ViewHolder(itemView) {

    interface OnTabClickedListener {
        fun onTabClicked(position: Int)
    }

    val title: TextView = itemView as TextView

    init {
        itemView.setOnClickListener {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) listener?.onTabClicked(position)
        }
    }
}
