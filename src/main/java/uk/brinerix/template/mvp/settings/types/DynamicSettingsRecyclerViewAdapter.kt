/*
 * Keeps its own mutable copy of the settings items and shows each as a fixed-size button. setItems
 * diffs the current copy against the new list, replaces the copy, then dispatches the changes, so
 * only the changed rows rebind. A click looks up the item at the holder's current adapter
 * position, so it reports the item from the list as it is now.
 */
package uk.brinerix.template.mvp.settings.types

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.adapters.SettingsAdapter
import uk.brinerix.template.databinding.ListItemSettingsBinding
import uk.brinerix.template.models.custom.SettingsItem

/**
 * The settings shown as buttons, in a grid or a carousel: each button is itemMaxWidth pixels wide
 * (and itemHeight high, when given). The downloads button shows as selected while downloads go
 * over Wi-Fi only.
 */
class DynamicSettingsRecyclerViewAdapter(
    items: List<SettingsItem>?,
    private val listener: SettingsAdapter.OnSettingsItemClickListener?,
    private val isTablet: Boolean,
    private val isWifiOnly: Boolean,
    private val itemMaxWidth: Int,
    private val itemHeight: Int
) : RecyclerView.Adapter<DynamicSettingsRecyclerViewAdapter.ViewHolder>() {

    /**
     * The grid: the buttons take their width from the column, the height from their content.
     */
    constructor(items: List<SettingsItem>?, listener: SettingsAdapter.OnSettingsItemClickListener?, isWifiOnly: Boolean, itemMaxWidth: Int) :
            this(items, listener, false, isWifiOnly, itemMaxWidth, -1)

    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach the
     * adapter; a null list gives an empty adapter.
     */
    private val items: MutableList<SettingsItem> = items?.toMutableList() ?: mutableListOf()

    fun setItems(newItems: List<SettingsItem>) {
        // The diff must be computed before the copy is cleared, because both callbacks read the
        // old items from it.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = items.size
            override fun getNewListSize(): Int = newItems.size
            // Rows are matched by title and type together, so an item whose title and type stay
            // the same but whose other fields change is reported as a change, not as a removal and
            // an insertion.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                items[oldItemPosition].title == newItems[newItemPosition].title && items[oldItemPosition].type == newItems[newItemPosition].type
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                items[oldItemPosition] == newItems[newItemPosition]
        })
        items.clear()
        items.addAll(newItems)
        // The copy is replaced before dispatching, so the rebinds that the notifications trigger
        // read the new items.
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemSettingsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Because the row is inflated against the parent, its layout params already exist and are
        // only resized here.
        binding.root.layoutParams = binding.root.layoutParams.apply {
            // A value of zero or less keeps the layout's own size; with no itemHeight, tablet rows
            // fill the parent's height.
            if (itemMaxWidth > 0) width = itemMaxWidth
            if (itemHeight > 0) height = itemHeight
            else if (isTablet) height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(private val binding: ListItemSettingsBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                // During layout changes the position can be NO_POSITION (-1); getOrNull then gives
                // null and the click is ignored.
                items.getOrNull(bindingAdapterPosition)?.let { listener?.onSettingsItemClicked(it) }
            }
        }

        fun bind(item: SettingsItem) {
            binding.setItem(item)
            // The selected state is set on every bind, so a recycled view does not carry it over
            // to another row.
            binding.root.isSelected = isWifiOnly && item.type == SettingsItem.STATIC_TYPE_DOWNLOADS
            binding.root.contentDescription = item.contentDescription
            // Applies the binding now, so the row has its content before RecyclerView measures it.
            binding.executePendingBindings()
        }
    }
}
