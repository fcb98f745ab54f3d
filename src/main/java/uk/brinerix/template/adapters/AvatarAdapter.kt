/*
 * Single-selection avatar list for a RecyclerView. setItems diffs the new list against the old
 * one, keeps the current choice by matching name and url, then dispatches the updates.
 * selectPosition moves the selected flag between items and refreshes the affected rows. A tap
 * selects its row and notifies the listener, and bind draws the highlighted border from
 * selectedPos.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemAvatarBinding
import uk.brinerix.template.models.dto.AvatarsResponse

class AvatarAdapter(private val parentHeight: Int, private val listener: OnAvatarSelectedListener) : RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {
    private val items: MutableList<AvatarsResponse.Avatar> = ArrayList()
    /**
     * -1 means nothing is selected; otherwise an index into items.
     */
    private var selectedPos = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: ListItemAvatarBinding =
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.list_item_avatar, parent, false)
        // Each row's height is a fraction of the parent height: a parent of 1000 gives 110 on a
        // tablet and 120 on a phone.
        binding.root.layoutParams.height = (parentHeight * if(App.isTablet) 0.11f else 0.12f).roundToInt()

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(newItems: List<AvatarsResponse.Avatar>) {
        // calculateDiff runs here while items still holds the old list, which the callbacks
        // compare against newItems; clearing first would diff the new list against itself.
        val diffutil = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].name == newItems[newItemPosition].name &&
                        items[oldItemPosition].url == newItems[newItemPosition].url
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == newItems[newItemPosition]
            }
        })

        val selected = getSelectedAvatar()
        items.clear()
        items.addAll(newItems)
        // The previous choice is found again by name and url; if it is gone, indexOfFirst yields
        // -1 and the selection is cleared.
        selectedPos = if (selected == null) -1 else items.indexOfFirst { it.name == selected.name && it.url == selected.url }
        diffutil.dispatchUpdatesTo(this)
    }

    fun clearSelection() {
        selectPosition(-1)
    }

    private fun selectPosition(avatarPosition: Int) {
        // The old index is kept so its item can be unflagged and its row redrawn after selectedPos
        // changes.
        val tempSelectedPos = selectedPos
        if (tempSelectedPos in items.indices) {
            items[tempSelectedPos].setSelected(false)
        }

        selectedPos = avatarPosition
        if (selectedPos in items.indices) {
            items[selectedPos].setSelected(true)
        }

        if (tempSelectedPos > -1) {
            notifyItemChanged(tempSelectedPos)
        }

        notifyItemChanged(selectedPos)
    }

    fun selectAvatar(avatarImageUrl: String) {
        // Selects the first avatar with this url; if none matches, the current selection is left
        // as it is.
        for (i in items.indices) {
            if (items[i].url == avatarImageUrl) {
                selectPosition(i)
                break
            }
        }
    }

    fun getSelectedAvatar(): AvatarsResponse.Avatar? {
        // Returns the item at selectedPos, or null while nothing is selected.
        return if (selectedPos > -1) items[selectedPos] else null
    }

    inner class ViewHolder(var binding: ListItemAvatarBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnClickListener {
                val position = bindingAdapterPosition
                // A holder with no adapter position is not bound to a row, so its tap is ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                selectPosition(position)
                listener.onAvatarSelected(items[position])
            }
        }

        fun bind(avatar: AvatarsResponse.Avatar) {
            binding.avatar = avatar
            // The highlight comes from comparing the row's position with selectedPos, so redrawing
            // a row after a selection change is what updates its border.
            binding.root.isSelected = bindingAdapterPosition == selectedPos
            binding.profileImage.borderColor = if (binding.root.isSelected) {
                binding.root.context.getColor(R.color.color_no_20)
            } else {
                binding.root.context.getColor(R.color.transparent)
            }
        }
    }

    interface OnAvatarSelectedListener {
        fun onAvatarSelected(avatar: AvatarsResponse.Avatar)
    }
}
