/*
 * Shows a list of channels as rows with a channel number and a resized logo, and highlights the
 * row at selectedPosition with the accent colour and the selected state. The list is copied once
 * at construction and never replaced, so lookups by id and clicks read the same items. Logo size
 * is worked out when row views are created and is reused by every bind. A click on any row but the
 * highlighted one passes the item and its position to the listener and redraws all rows, but the
 * highlight moves only when selectedPosition is set from outside.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemLiveDChannelBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerLiveAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.widgets.utils.ImageUtils

class LiveTvDChannelAdapter(
    contents: List<Contents>?,
    private val listener: OnLiveDChannelItemClickListener?,
    private val accessibilityIDs: PlayerLiveAccessibilityIDs?
) :
    RecyclerView.Adapter<LiveTvDChannelAdapter.ViewHolder>() {

    /**
     * The adapter's own copy of the passed list; a null list leaves it empty.
     */
    val items = mutableListOf<Contents>()
    /**
     * Public, and the click handler never changes it, so callers set it to move the highlight; 0
     * highlights the first row from the start.
     */
    var selectedPosition = 0
    private var imageWidth = 0
    private var imageHeight = 0

    init {
        contents?.let {
            this.items.addAll(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = ViewHolder(
                ListItemLiveDChannelBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                )
        )

        // Logo width is the info panel height minus a margin on each side, and height is 65% of
        // that width, e.g. 200 px gives 130 px. Both are set here, before any bind reads them.
        imageWidth = parent.context.resources.getDimensionPixelSize(R.dimen.live_e_info_height) - (parent.context.resources.getDimensionPixelSize(R.dimen.details_margin) * 2)
        imageHeight = (imageWidth * 0.65).toInt()

        return viewHolder
    }

    override fun onBindViewHolder(holderViews: ViewHolder, position: kotlin.Int) {
        holderViews.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the first index whose id matches; with no match it returns 0, the same result as a
     * match on the first row.
     */
    fun getItemPositionById(channelId: Int): Int {
        items.forEachIndexed { index, content ->
            if (content.id == channelId) {
                return index
            }
        }

        return 0
    }

    inner class ViewHolder(private val binding: ListItemLiveDChannelBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(content: Contents) {
            binding.accessibilityIDs = accessibilityIDs

            val colorRes = if (bindingAdapterPosition == selectedPosition) {
                R.color.colorAccent
            } else {
                R.color.main_color_selected_main_color_50_pressed_main_text_color_normal
            }

            binding.channelNumberTv.setTextColor(binding.root.resources.getColor(colorRes, null))
            binding.channelNumberTv.text = content.channelNumber
            // Fully qualified because the imported ImageUtils is the one in widgets.utils, which
            // is used just below for the resize URL.
            uk.brinerix.template.utils.ImageUtils.setImage(
                    binding.channelLogoIv,
                    ImageUtils.getResizeImageUrl(
                            content.image.imageUrl,
                            imageWidth,
                            imageHeight,
                            "fit"
                    )
            )

            binding.root.isSelected = bindingAdapterPosition == selectedPosition
            binding.root.setOnClickListener {
                // Skips taps on a row that is being removed or is already highlighted.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION || selectedPosition == bindingAdapterPosition) {
                    return@setOnClickListener
                }

                listener?.onChannelItemClicked(items[bindingAdapterPosition], bindingAdapterPosition)

                notifyDataSetChanged()
            }
        }
    }

    interface OnLiveDChannelItemClickListener {
        fun onChannelItemClicked(content: Contents, position: Int)
    }
}
