/*
 * Shows player content items as fixed-size cards whose dimensions come once, at construction, from
 * the layout and the list's size, with -1 used for both when there is no layout. The resize
 * properties built from those dimensions are copied into each item's thumbnailResizeProperties at
 * bind time. As in the other player adapters, selection is kept both in each item's isSelected
 * flag and in selectedPosition. A click expands the description, moves the selection and starts
 * playback. Binding the last row requests more items, and each row also shows a progress bar taken
 * from the item's bookmark.
 */
package uk.brinerix.template.adapters

import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemPlayerEBinding
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.setInvisible
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.widgets.utils.ImageUtils

class PlayerEAdapter(
    private val items: MutableList<PlayerContent>?,
    private val listDimensions: Size,
    private val listener: PlayerAAdapter.PlayerItemsClickListener?,
    private val presenter: BasePresenter?,
    private val layout: Layout?,
    private val onLoadMoreListener: OnLoadMoreListener?,
    private val accessibilityIDs: PlayerRelatedAccessibilityIDs?
): RecyclerView.Adapter<PlayerEAdapter.ViewHolder>(), BasePlayerAdapter {

    /**
     * Set in init rather than at declaration; init runs before the secondary constructor body, so
     * these are ready before showAssetDescription is set.
     */
    private var itemHeight: Int
    private var itemWidth: Int
    /**
     * Shared defaults holding the fit or crop mode and the item size; bind combines them with each
     * item's thumbnail.
     */
    private lateinit var defaultImageResizeProperties: ImageUtils.ImageResizeProperties
    private var selectedPosition = 0
    private var mRecyclerView: RecyclerView? = null
    private var scrollToPosition: Int = 0
    private var showAssetDescription = false
    private var assetDescriptionSize = 0.0

    constructor(items: MutableList<PlayerContent>?, listDimensions: Size, listener: PlayerAAdapter.PlayerItemsClickListener?, presenter: BasePresenter?,
                layout: Layout?, onLoadMoreListener: OnLoadMoreListener?, showAssetDescription: Boolean,
                assetDescriptionSize: Double, accessibilityIDs: PlayerRelatedAccessibilityIDs?) :
            this(items, listDimensions, listener, presenter, layout, onLoadMoreListener, accessibilityIDs) {
        this.showAssetDescription = showAssetDescription
        this.assetDescriptionSize = assetDescriptionSize
    }

    /**
     * Wide cards leave less room for text, so bind allows 3 description lines instead of 7.
     */
    private fun isLandscapeThumbnail() = itemWidth > itemHeight

    init {
        val listItemDimensions = layout?.getItemDimensionsForLists(listDimensions)
        this.itemHeight = listItemDimensions?.height ?: -1
        this.itemWidth = listItemDimensions?.width ?: -1

        // Any layout that is not fit-type, including a null layout, gets crop.
        this.defaultImageResizeProperties = ImageUtils.ImageResizeProperties("", if (layout?.isImageResizeTypeFit() == true) "fit" else "crop", this.itemWidth, this.itemHeight)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun addItems(newItems: List<PlayerContent>) {
        val previousSize = itemCount
        items?.addAll(newItems)
        notifyItemRangeInserted(previousSize, newItems.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemBinding = ListItemPlayerEBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Only the container height and image width are forced; the other dimensions come from the
        // item layout file.
        itemBinding.contentContainerRl.layoutParams.height = itemHeight
        itemBinding.image.layoutParams.width = itemWidth
        return ViewHolder(itemBinding)
    }

    /**
     * Unlike select, this leaves selectedPosition unchanged, so clicking the row that was last
     * expanded does not expand it again.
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
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (items != null) {
            holder.bind(items[position])
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    private fun expandDescriptionContent(position: Int) {
        if (items == null) {
            return
        }

        if (showAssetDescription && this.selectedPosition != position) {
            // Collapse previous content
            if (items.size > selectedPosition && selectedPosition >= 0) {
                items[selectedPosition].isSelected = false
                notifyItemChanged(selectedPosition)
            }
            // Expand selected content
            if (items.size > position) {
                items[position].isSelected = true
                selectedPosition = position
                notifyItemChanged(position)
            }
        }
    }

    fun select(playerContentPosition: Int) {
        if (items == null) {
            return
        }
        // The previous row is found from the items' flags, so it is cleared even if
        // selectedPosition is out of date.
        val previousSelectedContentPosition = items.indexOfFirst { it.isSelected }
        if (previousSelectedContentPosition > -1 && previousSelectedContentPosition < items.size) {
            items[previousSelectedContentPosition].isSelected = false
            selectedPosition = -1
            notifyItemChanged(previousSelectedContentPosition)
        }
        // A position of -1, which a holder reports while detached, skips this step, so the click
        // only clears the old selection.
        if (playerContentPosition > -1 && playerContentPosition < items.size) {
            items[playerContentPosition].isSelected = true
            selectedPosition = playerContentPosition
            notifyItemChanged(playerContentPosition)
        }
    }

    fun setScrollPosition(positionToScroll: Int) {
        scrollToPosition = positionToScroll
    }

    inner class ViewHolder(private val binding: ListItemPlayerEBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(playerContent: PlayerContent) {
            // itemCount is the adapter's current size, so more items are requested each time the
            // last row is bound, including again after a page is appended.
            if (bindingAdapterPosition == itemCount - 1) {
                onLoadMoreListener?.loadMore()
            }
            // Rebuilt on every bind, so each item's resize properties always match the current
            // card size.
            playerContent.thumbnailResizeProperties = ImageUtils.ImageResizeProperties(playerContent.thumbnail, defaultImageResizeProperties)

            binding.playerContent = playerContent
            binding.accessibilityIDs = accessibilityIDs
            binding.root.setOnClickListener {
                // Expanding first and then calling select leaves the clicked row as the only
                // selected one even when descriptions are off.
                if (showAssetDescription && bindingAdapterPosition != -1 && selectedPosition != bindingAdapterPosition) {
                    expandDescriptionContent(bindingAdapterPosition)
                }
                select(bindingAdapterPosition)
                if (bindingAdapterPosition != -1) {
                    listener?.play(bindingAdapterPosition, playerContent.assetId.toString())
                }
            }

                // Unlike PlayerCAdapter, schedule fields are filled for any live channel when
                // descriptions are on, whether the row is selected or not.
                if (playerContent.isLiveChannel && showAssetDescription) {
                    val channelInfo = playerContent.scheduling.find { it.isLive == true }
                    if (channelInfo != null) {
                        binding.scheduling = channelInfo
                        binding.startEndTime = channelInfo.getStartEndTimeWithHifen()
                        binding.onNowText = presenter?.loadString(itemView.context.getString(R.string.epg_watch))
                    }
                }

            // Check if asset had bookmark
            val bookmarkValue = BasePresenter.getInstance().getBookmarkByAssetId(playerContent.assetId?.toInt() ?: -1, false).toInt()
            // A bookmark of 0 or less hides the progress bar and leaves its old progress value.
            val hasBookmark = bookmarkValue > 0
            if (hasBookmark) {
                // Example: bookmark 1800 and content length 60 give 1800 / 60 = 30, then 30 / 60 =
                // 0.5, then 50 percent.
                binding.progressBar.progress = (bookmarkValue.toFloat() / 60 / (playerContent.content?.length ?: -1) * 100).roundToInt()
            }
            binding.progressBar.setVisible(hasBookmark)

            binding.defaultAssetDescription = binding.root.context.loadStringOrEmpty(R.string.no_description_available_key)
            binding.assetDirection = assetDescriptionSize

            binding.let {
                // Selection state drives both the container's selected look and the play icon, so
                // both refresh when notifyItemChanged rebinds the row.
                it.contentContainerRl.isSelected = playerContent.isSelected
                it.playIconRl.setInvisible(playerContent.isSelected)
                it.contentDescriptionTv.maxLines = if (isLandscapeThumbnail()) 3 else 7
            }
        }
    }
}
