/*
 * Shows a menu of items, each with a label and an icon that appears only on the selected item. The
 * selection is kept both in selectedPosition and in the isSelected flag of the Contents objects
 * themselves, which are the caller's own objects since the list is not copied. The first item is
 * selected at construction. Each click moves the selection, saves the previous and new positions
 * and reports the item to the listener, and restorePreviousPosition can later undo that move.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.databinding.ListItemHomeCMenuBinding
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.utils.ImageUtils

class LiveTvFullScreenAdapter(
        private val items: List<Contents>?,
        private val listener: OnHomeCMenuItemClickListener?
) : RecyclerView.Adapter<LiveTvFullScreenAdapter.ViewHolder>() {

    /**
     * -1 means nothing is selected; the init block sets it to 0 when the list has items.
     */
    var selectedPosition = -1
    private var previousPosition = -1

    /**
     * Set by restorePreviousPosition so the next click skips the already-selected guard and keeps
     * the restored previousPosition.
     */
    private var parentalPinCancelTapped = false

    init {
        setInitialSelection()
    }

    private fun setInitialSelection() {
        if (items.isNullOrEmpty()) return

        selectItem(0, true)
        selectedPosition = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: kotlin.Int): ViewHolder {
        return ViewHolder(
                ListItemHomeCMenuBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                )
        )
    }

    override fun getItemCount(): kotlin.Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holderViews: ViewHolder, position: kotlin.Int) {
        items?.run { holderViews.bind(this[position]) }
    }

    inner class ViewHolder(private val binding: ListItemHomeCMenuBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(content: Contents) {
            binding.labelTv.text = content.name
            binding.menuIconIv.setVisible(content.isSelected)
            ImageUtils.setImageNoPlaceholder(binding.menuIconIv, content.image.imageUrl)

            binding.labelTv.isSelected = content.isSelected

            // Binding also tracks which row is currently flagged, so previousPosition follows the
            // visible selection.
            if (content.isSelected) previousPosition = bindingAdapterPosition

            binding.root.setOnClickListener {
                if (!parentalPinCancelTapped) {
                    if (selectedPosition == bindingAdapterPosition) return@setOnClickListener
                    previousPosition = selectedPosition
                }

                selectedPosition = bindingAdapterPosition
                // Negative positions are not saved, so the map keeps the last valid values.
                setRestorePositionHolderMapValue(KEY_RESTORE_PREVIOUS_POS, previousPosition)
                setRestorePositionHolderMapValue(KEY_RESTORE_SELECTED_POS, selectedPosition)
                selectItem(previousPosition, false)
                selectItem(selectedPosition, true)

                // The third argument is the horizontal centre of the row: its left edge plus half
                // its layout width.
                listener?.onChannelItemClicked(items?.get(bindingAdapterPosition), bindingAdapterPosition, binding.root.left + binding.root.layoutParams.width / 2, bindingAdapterPosition)

                parentalPinCancelTapped = false
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Swaps the flags back: the saved previous item is selected again and the saved selected item
     * is cleared. For example, with 0 selected, a tap on 2 saves 0 and 2. Restoring flags 0 again
     * but leaves selectedPosition at 2, and because parentalPinCancelTapped is set, a new tap on 2
     * passes the guard, clears 0 and selects 2. With nothing saved, both reads give -1 and
     * selectItem ignores them.
     */
    fun restorePreviousPosition() {
        parentalPinCancelTapped = true

        previousPosition = getRestorePositionHolderMapValue(KEY_RESTORE_PREVIOUS_POS)
        selectedPosition = getRestorePositionHolderMapValue(KEY_RESTORE_SELECTED_POS)
        selectItem(previousPosition, true)
        selectItem(selectedPosition, false)
        notifyDataSetChanged()
    }

    // Positions saved on each click so the selection can be restored later
    private val restorePositionHolderMap = mutableMapOf<String, Int>()

    private fun getRestorePositionHolderMapValue(key: String): Int {
        // -1 when the key was never saved.
        return restorePositionHolderMap[key] ?: -1
    }

    fun setRestorePositionHolderMapValue(key: String, value: Int) {
        if (value < 0) {
            return
        }

        restorePositionHolderMap[key] = value
    }

    fun selectItem(positionIndex: Int, isSelected: Boolean) {
        // Ignores -1 and any index past the end, so callers can pass unset positions.
        if (positionIndex < 0 || items.isNullOrEmpty() || positionIndex > items.size - 1) {
            return
        }

        items[positionIndex].isSelected = isSelected
    }

    interface OnHomeCMenuItemClickListener {
        fun onChannelItemClicked(content: Contents?, position: kotlin.Int, middlePoint: kotlin.Int, largePosition: kotlin.Int)
    }

    companion object {
        private const val KEY_RESTORE_PREVIOUS_POS = "restore_previous_pos"
        private const val KEY_RESTORE_SELECTED_POS = "restore_selected_pos"
    }
}
