/*
 * Draws one indicator dot per page in a RecyclerView. contentSize fixes the number of dots, and a
 * dot is marked selected when its position equals selectedPosition. Each dot's stroke and colours
 * come from the adapter's colour fields.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import uk.brinerix.template.R
import uk.brinerix.template.extensions.inflate
import uk.brinerix.template.extensions.setBackgroundNotSelectedStateColor
import uk.brinerix.template.extensions.setBackgroundSelectedStateColor
import uk.brinerix.template.extensions.setStroke

/**
 * Adapter for the pager indicator dots.
 */
class PagerIndicatorAdapter(
    private val contentSize: Int,
    var selectedPosition: Int,
    var strokeColorRes: Int,
    var selectedColorRes: Int,
    var notSelectedColorRes: Int
) : RecyclerView.Adapter<PagerIndicatorAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return contentSize
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(selectedPosition == position)
    }

    /**
     * A repeat of the current position is ignored; otherwise every dot is rebound, because both
     * the old and the new selected dot must change.
     */
    fun selectPosition(position: Int) {
        if (position == selectedPosition) return

        selectedPosition = position

        notifyDataSetChanged()
    }

    inner class ViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(parent.inflate(R.layout.list_item_recyclerview_indicator)) {

        /**
         * Reapplies the stroke and both state colours on every bind, so changes to the colour
         * fields appear at the next rebind.
         */
        fun bind(isSelected: Boolean) {
            itemView.apply {
                this.isSelected = isSelected
                setStroke(strokeColorRes)
                setBackgroundSelectedStateColor(selectedColorRes)
                setBackgroundNotSelectedStateColor(notSelectedColorRes)
            }
        }
    }
}
