/*
 * Lays out landing-page buttons in a RecyclerView and forwards each tap, with its button, to an
 * OnLandingButtonClickListener. The buttons are copied into a list the adapter owns at
 * construction and are replaced later only through setItems, which diffs by name and image.
 * Optional pixel sizes, given through the second constructor, force each button's width and
 * height, and -1 means keep the layout's own size. A row can show a start spacer on the first
 * position and an end spacer on the last, and both depend on the applyStartOffset flag.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ViewHolderLandingButtonBinding
import uk.brinerix.template.models.dto.LandingPage
import uk.brinerix.template.mvp.landingscreen.layouts.OnLandingButtonClickListener

class DynamicLandingRecyclerAdapter : RecyclerView.Adapter<DynamicLandingRecyclerAdapter.ButtonViewHolder> {

    private val applyStartOffset: Boolean
    private val clickListener: OnLandingButtonClickListener
    private val buttons = mutableListOf<LandingPage.Button>()
    /**
     * -1 means no fixed size. Only the five-argument constructor sets these two fields.
     */
    private var itemSizeInPixels = -1
    private var itemHeightInPixels = -1

    constructor(
        buttons: List<LandingPage.Button>,
        clickListener: OnLandingButtonClickListener,
        applyStartOffset: Boolean
    ) {
        this.buttons.addAll(buttons)
        this.clickListener = clickListener
        this.applyStartOffset = applyStartOffset
    }

    /**
     * A null button list gives an empty adapter. itemHeightInPixels matters only when
     * itemSizeInPixels is not -1. With size 120 and height -1 a button is 120 by 120, and with
     * size 120 and height 80 it is 120 wide and 80 tall.
     */
    constructor(
        buttons: MutableList<LandingPage.Button>?,
        clickListener: OnLandingButtonClickListener,
        applyStartOffset: Boolean,
        itemSizeInPixels: Int,
        itemHeightInPixels: Int
    ) : this(
        buttons ?: emptyList(),
        clickListener,
        applyStartOffset
    ) {
        this.itemSizeInPixels = itemSizeInPixels
        this.itemHeightInPixels = itemHeightInPixels
    }

    inner class ButtonViewHolder(private val binding: ViewHolderLandingButtonBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * These defaults are captured once, when the holder is created. A recycled holder that
         * showed the Facebook background or visible spacers can then be reset to its inflated
         * state when it is bound to another button.
         */
        private val defaultBackground = binding.button.background
        private val defaultStartOffsetVisibility = binding.startOffset.visibility
        private val defaultEndOffsetVisibility = binding.endOffset.visibility

        fun bind(button: LandingPage.Button?, clickListener: OnLandingButtonClickListener, applyStartOffset: Boolean, applyEndOffset: Boolean, itemSizeInPixels: Int) {
            binding.button.setOnClickListener {
                clickListener.onItemClicked(button)
            }

            binding.setButton(button)

            // A null button or null action compares unequal to "facebook" here, so either one
            // takes the default background.
            if (button?.action.equals("facebook", ignoreCase = true)) {
                binding.button.setBackgroundResource(R.drawable.regular_facebook_button_background)
            } else {
                binding.button.background = defaultBackground
            }

            val layoutParams: ViewGroup.LayoutParams = binding.button.layoutParams

            // When itemSizeInPixels is -1 the layout params are not touched, so the button keeps
            // whatever size its layout gives it.
            if (itemSizeInPixels != -1) {
                layoutParams.height = if (itemHeightInPixels != -1) itemHeightInPixels else itemSizeInPixels
                layoutParams.width = itemSizeInPixels
            }

            if (applyStartOffset) {
                binding.startOffset.visibility = View.VISIBLE
            } else {
                binding.startOffset.visibility = defaultStartOffsetVisibility
            }
            if (applyEndOffset) {
                binding.endOffset.visibility = View.VISIBLE
            } else {
                binding.endOffset.visibility = defaultEndOffsetVisibility
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
        val binding: ViewHolderLandingButtonBinding = ViewHolderLandingButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ButtonViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
        // The end spacer is also gated by applyStartOffset, so one flag controls both spacers. A
        // one-item list shows both spacers on its only row. The size is passed in, while the
        // height is read from the adapter field inside the holder.
        holder.bind(buttons[position], clickListener, (position == 0 && applyStartOffset), (position == buttons.size - 1 && applyStartOffset), itemSizeInPixels)
    }

    override fun getItemCount() = buttons.size

    /**
     * The diff runs against the old contents before they are cleared. Buttons with the same name
     * and image count as the same item, and equals decides whether they are rebound. A button
     * whose name or image changes is treated as a removal plus an insertion.
     */
    fun setItems(newButtons: MutableList<LandingPage.Button>) {
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = buttons.size

            override fun getNewListSize() = newButtons.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                buttons[oldItemPosition].name == newButtons[newItemPosition].name
                        && buttons[oldItemPosition].image == newButtons[newItemPosition].image

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                buttons[oldItemPosition] == newButtons[newItemPosition]
        })
        buttons.clear()
        buttons.addAll(newButtons)
        result.dispatchUpdatesTo(this)
    }
}
