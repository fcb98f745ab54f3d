/*
 * Lists languages, marks the selected row, and reports taps to a listener. Updates go through
 * setItems, which diffs the new list against the held one by language code and selection flag. A
 * tap clears every selection, selects the tapped language, notifies the listener, and then redraws
 * all rows.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemLanguageBinding
import uk.brinerix.template.models.dto.LanguagesResponse

class LanguageAdapter(private val listener: OnLanguageClickedListener) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    /**
     * The adapter owns this list; setItems replaces its contents in place rather than keeping the
     * caller's list.
     */
    private val items: MutableList<LanguagesResponse.Language> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: ViewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.list_item_language, parent, false)
        return ViewHolder(binding as ListItemLanguageBinding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    fun setItems(languages: List<LanguagesResponse.Language>) {
        // The diff is computed before items is cleared, because its callbacks read the old list.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = items.size
            override fun getNewListSize(): Int = languages.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = items[oldItemPosition]
                val new = languages[newItemPosition]
                // Rows are identified by code, so a new list with the same codes counts as the
                // same rows and only changed rows are rebound.
                return old.code == new.code
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = items[oldItemPosition]
                val newItem = languages[newItemPosition]
                return oldItem.code == newItem.code && oldItem.isSelected == newItem.isSelected
            }
        })

        items.clear()
        items.addAll(languages)
        // Called after the swap, so rebinding rows read the new contents.
        result.dispatchUpdatesTo(this)
    }

    fun selectItem(code: String) {
        // The copy holds the same objects; every language whose code equals the argument is
        // selected, which may be none.
        val items = items.toList()
        items.forEach { it.isSelected = it.code == code }
        setItems(items)
        // The rows hold the same objects, so the diff sees no change; every row is rebound.
        notifyDataSetChanged()
    }

    fun clearSelection() {
        val items = items.toList()
        items.forEach { it.isSelected = false }
        setItems(items)
    }

    inner class ViewHolder(private val binding: ListItemLanguageBinding) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        init {
            binding.root.setOnClickListener(this)
            binding.radioButton.setOnClickListener(this)
        }

        fun bind(language: LanguagesResponse.Language) {
            binding.language = language
            // Selection is also pushed onto the root view, so its selected state follows the data.
            binding.root.isSelected = language.isSelected
            binding.name.text = language.name
        }

        override fun onClick(view: View) {
            // -1 is RecyclerView's no-position value, used for a holder not bound to a row.
            if (bindingAdapterPosition == -1) return
            // The old selection is cleared first, so exactly one language ends up selected after a
            // tap.
            clearSelection()
            items[bindingAdapterPosition].isSelected = true
            listener.onLanguageSelected(items[bindingAdapterPosition])
            // A full refresh is needed because the selection flags were changed on the shared
            // objects directly.
            notifyDataSetChanged()
        }
    }

    interface OnLanguageClickedListener {
        fun onLanguageSelected(language: LanguagesResponse.Language)
    }
}
