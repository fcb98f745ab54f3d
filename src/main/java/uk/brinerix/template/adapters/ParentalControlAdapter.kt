package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.AgeRating

/**
 * The age ratings a profile's parental control can be set to, one of them selected. A click
 * selects the rating and tells the listener, while the list is clickable (the parental control
 * switched on).
 */
class ParentalControlAdapter(
    private val listener: OnParentalControlClickedListener?
) : RecyclerView.Adapter<ParentalControlAdapter.ViewHolder>() {

    interface OnParentalControlClickedListener {
        fun onAgeRatingClicked(ageRating: AgeRating?)
    }

    private val items = mutableListOf<AgeRating>()
    private var selectedPosition = RecyclerView.NO_POSITION
    private var clickable = true

    /**
     * The selected rating, or null when none is.
     */
    val selectedItem: AgeRating?
        get() = items.getOrNull(selectedPosition)

    fun setItems(ageRatings: List<AgeRating>) {
        val selectedId = selectedItem?.id
        items.clear()
        items.addAll(ageRatings)
        // The selection follows its rating into the new list.
        selectedPosition = items.indexOfFirst { it.id == selectedId }
        notifyDataSetChanged()
    }

    /**
     * Selects the rating with that id; an id that no rating has clears the selection.
     */
    fun selectItem(ageRatingId: Int) {
        selectedPosition = items.indexOfFirst { it.id == ageRatingId }
        notifyDataSetChanged()
    }

    fun setClickable(clickable: Boolean) {
        this.clickable = clickable
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_parental_control, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.requireViewById(R.id.age_rating_name_tv)
        private val radioButton: RadioButton = itemView.requireViewById(R.id.age_rating_rb)

        fun bind(ageRating: AgeRating, selected: Boolean) {
            name.text = ageRating.name
            radioButton.isChecked = selected
            itemView.isEnabled = clickable
            radioButton.isEnabled = clickable
            itemView.alpha = if (clickable) 1f else 0.5f
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (!clickable || position == RecyclerView.NO_POSITION) return@setOnClickListener
                val previous = selectedPosition
                selectedPosition = position
                if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous)
                notifyItemChanged(position)
                listener?.onAgeRatingClicked(items[position])
            }
        }
    }
}
