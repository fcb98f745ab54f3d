/*
 * Shows a list of player content items as cards in a RecyclerView, sizing every card from the
 * screen width, the layout's column count, horizontal spacing and format ratio. Selection lives in
 * two places that must agree: the isSelected flag on each PlayerContent and the adapter's
 * selectedPosition index. Clicks, select and clearAllSelection update both and then ask
 * RecyclerView to rebind the affected rows. Binding the last row asks the load-more listener for
 * another page, and addItems appends that page and reports only the inserted range.
 */
package uk.brinerix.template.adapters

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemPlayerCBinding
import uk.brinerix.template.extensions.getDisplayMetrics
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.widgets.utils.ImageUtils

class PlayerCAdapter(private val items: MutableList<PlayerContent>?, private val listener: PlayerAAdapter.PlayerItemsClickListener?, private val presenter: BasePresenter?,
                     private val layout: Layout?, private val onLoadMoreListener: OnLoadMoreListener?,
                     private val accessibilityIDs: PlayerRelatedAccessibilityIDs?) :
    RecyclerView.Adapter<PlayerCAdapter.ViewHolder>(),
    BasePlayerAdapter {
    /**
     * Card size in pixels, computed in onCreateViewHolder and reused by bind for the image resize
     * URL; both stay 0 while layout is null.
     */
    private var width = 0
    private var height = 0
    /**
     * Index of the row whose description is expanded; -1 after clearAllSelection or when select
     * finds a previous selection.
     */
    private var selectedPosition = 0
    private var showAssetDescription = false
    private var assetDescriptionSize = 0.0
    override fun addItems(newItems: List<PlayerContent>) {
        // The old count must be read before addAll so the notified range starts at the first new
        // row, e.g. 10 items plus 5 gives notifyItemRangeInserted(10, 5).
        val previousSize = itemCount
        items?.addAll(newItems)
        notifyItemRangeInserted(previousSize, newItems.size)
    }

    constructor(items: MutableList<PlayerContent>?, listener: PlayerAAdapter.PlayerItemsClickListener?, presenter: BasePresenter?,
                layout: Layout?, onLoadMoreListener: OnLoadMoreListener?, showAssetDescription: Boolean,
                assetDescriptionSize: Double, accessibilityIDs: PlayerRelatedAccessibilityIDs?) :
            this(items, listener, presenter, layout, onLoadMoreListener, accessibilityIDs) {
        // These flags are set after the primary constructor has run, so this constructor must be
        // used whenever descriptions should be shown.
        this.showAssetDescription = showAssetDescription
        this.assetDescriptionSize = assetDescriptionSize
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val displayMetrics = DisplayMetrics()
        (parent.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.getDisplayMetrics(parent.context, displayMetrics)
        val imageMarginPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            layout?.elementHorizontalSpacing?.toFloat() ?: 0F,
            displayMetrics
        ).toInt()
        if (layout != null) {
            // Example: widthPixels 1080, 3 columns and 8dp spacing at density 2 give 16px margin,
            // so width 1080/3 - 16 = 344 and, with a ratio of 1.5, height 229.
            val horizontalSpacing = displayMetrics.widthPixels / layout.columns - imageMarginPixels
            this.width = horizontalSpacing.toDouble().roundToInt()
            this.height = (this.width / layout.assetsFormatRatio).toInt()
        }
        val itemBinding = ListItemPlayerCBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        itemBinding.image.layoutParams.width = this.width
        itemBinding.image.layoutParams.height = this.height
        itemBinding.metadataContainer.layoutParams.width = this.width
        val containerParams = itemBinding.root.layoutParams as? ViewGroup.MarginLayoutParams
        containerParams?.leftMargin = imageMarginPixels
        // viewType equals the position because getItemViewType returns it, so only the last row
        // gets a right margin as well as the left one.
        if (viewType == (items?.size ?: 0) - 1) {
            containerParams?.rightMargin = imageMarginPixels
        }

        return ViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items?.get(position))
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    private fun expandDescriptionContent(position: Int) {
        if (items == null) {
            return
        }

        // Only one row is expanded at a time: the old row is collapsed and rebound before the new
        // one is marked, and clicking the expanded row again changes nothing.
        if (showAssetDescription && selectedPosition != position) {
            if (items.size > selectedPosition && selectedPosition >= 0) {
                items[selectedPosition].isSelected = false
                notifyItemChanged(selectedPosition)
            }
            if (items.size > position) {
                items[position].isSelected = true
                selectedPosition = position
                notifyItemChanged(position)
            }
        }
    }

    /**
     * Clears every flag, not only the one at selectedPosition, then rebinds the whole list.
     */
    fun clearAllSelection() {
        if (items == null) {
            return
        }
        for(index in items.indices) {
            if (items[index].isSelected) {
                items[index].isSelected = false
                notifyItemChanged(index)
            }
        }
        selectedPosition = -1
        notifyDataSetChanged()
    }

    fun select(playerContentPosition: Int) {
        if (items == null) {
            return
        }
        // The previous row is found from the items' own flags rather than selectedPosition, so a
        // flag set elsewhere is still cleared.
        val previousSelectedContentPosition = items.indexOfFirst { it.isSelected }
        if (previousSelectedContentPosition > -1 && previousSelectedContentPosition < items.size) {
            items[previousSelectedContentPosition].isSelected = false
            selectedPosition = -1
            notifyItemChanged(previousSelectedContentPosition)
        }
        // An out-of-range position only clears the old selection and leaves selectedPosition at
        // -1.
        if (playerContentPosition > -1 && playerContentPosition < items.size) {
            items[playerContentPosition].isSelected = true
            selectedPosition = playerContentPosition
            notifyItemChanged(playerContentPosition)
        }
    }

    /**
     * Each position is its own view type, so RecyclerView never reuses a holder across positions
     * and the per-position margins set at creation stay correct.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(private val binding: ListItemPlayerCBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(playerContent: PlayerContent?) {
            // Binding the final row asks the listener for more items before they are needed.
            if (bindingAdapterPosition == (items?.size ?: 0) - 1) {
                onLoadMoreListener?.loadMore()
            }

            // Image
            val imageUrl =
                ImageUtils.getResizeImageUrl(playerContent?.thumbnail, width, height, layout?.imageResizeType).let {
                    // An empty resized URL is swapped for a non-empty string so Picasso's load
                    // never receives an empty path and the placeholder is shown instead.
                    if (it != null && it.isEmpty()) {
                        "not empty :P"
                    }else{
                        it
                    }
                }
            Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.placeholder_featured)
                .into(binding.image)

            binding.let {
                it.playerContent = playerContent
                it.accessibilityIDs = accessibilityIDs
                it.root.setOnClickListener { _ ->
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    if (showAssetDescription && selectedPosition != bindingAdapterPosition) {
                        expandDescriptionContent(bindingAdapterPosition)
                    }
                    listener?.play(bindingAdapterPosition, playerContent?.assetId.toString())
                }
                it.assetDescriptionHorizontalLayoutContainer.onNowText = presenter?.loadString(binding.root.context.getString(R.string.epg_watch))

                // The description is shown only for a selected live channel that has a schedule
                // entry marked live, because only then are scheduling and times filled in.
                var isAssetShownWithProgramDescription = false
                if (playerContent?.isLiveChannel == true && showAssetDescription && playerContent.isSelected) {
                    val channelInfo = playerContent.scheduling.find { it.isLive == true }
                    if (channelInfo != null) {
                        it.scheduling = channelInfo
                        it.startEndTime = channelInfo.getStartEndTimeWithHifen()
                        it.onNowText = presenter?.loadString(itemView.context.getString(R.string.epg_watch))
                        isAssetShownWithProgramDescription = true
                    }
                }
                it.showAssetDescription = showAssetDescription && isAssetShownWithProgramDescription
                it.assetDirection = assetDescriptionSize

                it.contentContainerRl.isSelected = playerContent?.isSelected ?: false
            }
        }
    }
}
