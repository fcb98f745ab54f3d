/*
 * Supplies a Spinner with a fixed list of seasons. The collapsed view and the drop-down rows use
 * different layouts, and both show the season name with the accessibility title as content
 * description. selectedPosition starts at the index of the item whose id equals assetId, or 0 when
 * none does, and only affects how drop-down rows are highlighted. Data set observers are accepted
 * but never stored, so nothing is notified if the list or selection changes.
 */
package uk.brinerix.template.adapters

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import uk.brinerix.template.R
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.Contents

class SeasonsSpinnerAdapter(private val items: List<Contents>, assetId: Int,
                            private val detailsAccessibilityIDs: DetailsAccessibilityIDs?
) : SpinnerAdapter {
    var selectedPosition: Int = 0

    private var convertView: View? = null

    init {
        // The first match wins; for example, ids [10, 11, 12] with assetId 11 give
        // selectedPosition 1.
        var i = 0
        for (playlistItem in items){
            if (playlistItem.id == assetId) {
                selectedPosition = i
                break
            }
            i++
        }
    }

    /**
     * The list is fixed at construction, so no observers are kept or notified.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Contents = items[position]

    override fun getItemId(position: Int): Long {
        // Positions outside 0 to size - 1, or any position on an empty list, return -1 instead of
        // throwing.
        return if (items.isNotEmpty() && position >= 0 && position <= items.size - 1) items[position].id.toLong() else -1
    }

    /**
     * Ids come straight from each item's id, so they stay tied to the same season.
     */
    override fun hasStableIds(): Boolean = true


    override fun isEmpty(): Boolean = items.isEmpty()

    override fun getViewTypeCount(): Int = 1

    override fun getItemViewType(position: Int): Int = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        this.convertView = convertView
        // Out-of-range positions yield no view.
        if (position < 0 || position >= items.size) {
            return null
        }

        val inflater = LayoutInflater.from(parent.context)
        val item = items[position]
        // A recycled view is reused as is; a new one is inflated only when none is passed in.
        val view = convertView ?: inflater.inflate(
                R.layout.season_spinner_header_item, parent, false)

        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView?.contentDescription = detailsAccessibilityIDs?.seasonTitle
        textView?.text = item.name

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val context = parent.context

        // The parent container gets the seasons list content description each time a drop-down row
        // is built.
        detailsAccessibilityIDs?.also{ parent.contentDescription = it.seasonsListContainer }

        val inflater = LayoutInflater.from(context)
        val item = items[position]
        val view = convertView ?: inflater.inflate(R.layout.list_item_dropdown, parent, false)

        val textView = view.findViewById<TextView>(R.id.text)
        // The row at selectedPosition gets color_no_38 and all others color_no_31. Changing
        // selectedPosition takes effect the next time drop-down rows are built.
        textView?.setTextColor(if (position == selectedPosition) ContextCompat.getColor(
            context, R.color.color_no_38) else ContextCompat.getColor(
            context, R.color.color_no_31))
        textView?.setBackgroundResource(R.drawable.season_spinner_item_bg)
        view.isSelected = position == selectedPosition
        textView?.isSelected = position == selectedPosition
        textView?.contentDescription = detailsAccessibilityIDs?.seasonTitle
        textView?.text = item.name

        return view
    }
}
