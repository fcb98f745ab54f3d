/*
 * Shows a list of key and label pairs and marks a row as selected when its key is in
 * selectedValues. The set is supplied by the caller and shared with it. A tap passes the key to
 * onItemClicked and then rebinds the row, so the row shows whatever state the callback left in the
 * set. selectAll edits the set directly.
 */
package uk.brinerix.template.mvp.search.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.databinding.ViewHolderSearchFilterItemBinding

/**
* The list adapter for the selectable items of the search filter dialog
*/
class SearchFilterItemsAdapter(private val allValues: List<Pair<String, String>>,
                               private val selectedValues: MutableSet<String>,
                               private val onItemClicked: ((type: String, position: Int) -> Unit)):
        RecyclerView.Adapter<SearchFilterItemsAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = ViewHolderSearchFilterItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(allValues[position], onItemClicked)
    }

    override fun getItemCount(): Int {
        return allValues.size
    }

    /**
     * Brings every key into line with the flag and notifies only the rows whose state changed. For
     * example, with keys a, b, c and only b selected, selectAll(true) adds a and c and notifies
     * positions 0 and 2.
     */
    fun selectAll(selectAll: Boolean) {
        allValues.forEachIndexed { index, item ->
            if (!selectedValues.contains(item.first) && selectAll) {
                selectedValues.add(item.first)
                notifyItemChanged(index)
            } else if (selectedValues.contains(item.first) && !selectAll) {
                selectedValues.remove(item.first)
                notifyItemChanged(index)
            }
        }
    }

    inner class ItemViewHolder(val binding: ViewHolderSearchFilterItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(data: Pair<String, String>, clickListener: ((type: String, position: Int) -> Unit)) {
            itemView.setOnClickListener {
                // The callback runs before the rebind, so the set is already updated when bind
                // reads it; adapterPosition is read at click time, not at bind time.
                clickListener.invoke(data.first, adapterPosition)
                notifyItemChanged(adapterPosition)
            }
            binding.fieldName.text = data.second.capitalize()
            // The selection state comes only from the shared set, so any outside change to the set
            // shows once the row is rebound.
            itemView.isSelected = selectedValues.contains(data.first)
            binding.checkedIcon.visibility = if (itemView.isSelected) View.VISIBLE else View.INVISIBLE
        }
    }
}
