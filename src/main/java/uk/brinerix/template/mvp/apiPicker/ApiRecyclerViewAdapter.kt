package uk.brinerix.template.mvp.apiPicker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemApiPickerBinding
import uk.brinerix.template.models.dto.Api

/**
 * Custom Adapter class for the API picker
 */
class ApiRecyclerViewAdapter(items: MutableList<Api>, listener: OnApiPickerItemClickListener) : RecyclerView.Adapter<ApiRecyclerViewAdapter.ViewHolder>(), Filterable {
    private var items: List<Api>? = items
    /**
     * A snapshot taken at construction: filtering always searches this copy, while items holds
     * what is shown.
     */
    private var itemsFull: List<Api>? = items.toList()
    private var listener: OnApiPickerItemClickListener? = listener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view.
        val binding: ListItemApiPickerBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context),
                R.layout.list_item_api_picker,
                parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from the data set at this position and replace the
        // contents of the view with that element
        val sdkMediaItem = items?.get(position)
        holder.bind(sdkMediaItem)
    }

    override fun getItemCount(): Int {
        // Return the size of the data set
        return items?.size ?: -1
    }

    override fun getFilter(): Filter = apiFilter

    private val apiFilter: Filter = object : Filter() {
        // Runs on a worker thread, so it only reads the snapshot and builds a new list.
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filteredList: ArrayList<Api> = ArrayList()

            if (constraint.isEmpty() && itemsFull != null) {
                // If there is no search, display everything
                filteredList.addAll(itemsFull!!)
            } else {
                // Compare the search text to each API in the list
                val filterPattern = constraint.toString().lowercase().trim { it <= ' ' }
                // The match is case-insensitive on the name, and the pattern is trimmed of
                // characters up to space, so " Dev " matches "Staging-DEV". A whitespace-only
                // search trims to empty and matches every API.
                itemsFull?.forEach { api ->
                    if (api.name.lowercase().contains(filterPattern)) {
                        filteredList.add(api)
                    }
                }
            }

            val results = FilterResults()
            results.values = filteredList

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            items.clear()
            (results.values as? Collection<*>)?.filterIsInstance<Api>()?.let { items.addAll(it) }
            notifyDataSetChanged()
        }
    }

    interface OnApiPickerItemClickListener {
        fun onApiItemClicked(api: Api?)
    }

    /**
     * Custom view holder class to handle our item click listener.
     */
    inner class ViewHolder(var binding: ListItemApiPickerBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = absoluteAdapterPosition
                // absoluteAdapterPosition is -1 while a layout update is pending; such clicks, and
                // positions past the current list, are ignored.
                if (position < 0 || position >= (items?.size ?: -1)) {
                    // This is not a valid result
                    return@setOnClickListener
                }
                // Notify the active listener that the item has been clicked
                listener?.onApiItemClicked(items?.get(position))
            }
        }

        /**
         * Bind the reference to the template's view.
         */
        fun bind(api: Api?) {
            binding.api = api
        }
    }
}
