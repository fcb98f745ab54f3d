/*
 * Adapts a list of player content into rows of two kinds, an expanded selected row and a compact
 * unselected row, chosen per item from its isSelected flag. Item, spacing and height sizes are
 * computed once from the screen size and the Layout, and the shared holder base applies them on
 * every bind. Selection lives in the items themselves, so expand and clearAllSelection flip flags
 * and call notifyItemChanged, which makes RecyclerView rebind those rows with the matching layout.
 * The playing row is tracked by position and set from outside, binding the last row asks for more
 * data, and addItems appends the next page.
 */
package uk.brinerix.template.adapters

import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemPlayerASelectedBinding
import uk.brinerix.template.databinding.ListItemPlayerAUnselectedBinding
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.livetv.LiveTvUtils
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils

/**
 * The primary constructor leaves showAssetDescription false and assetDescriptionSize 0.0, so only
 * the secondary constructor can turn on the asset description behaviour.
 */
class PlayerAAdapter(
    content: MutableList<PlayerContent>?,
    private val layout: Layout?,
    private val listener: PlayerItemsClickListener?,
    private val liveMode: Boolean,
    private val onLoadMoreListener: OnLoadMoreListener,
    private val presenter: BasePresenter?,
    accessibilityIDs: PlayerRelatedAccessibilityIDs?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BasePlayerAdapter {
    /**
     * The values returned by getItemViewType and read back in onCreateViewHolder to pick the
     * layout to inflate.
     */
    enum class ViewType(val value: Int) {
        SELECTED_VIEW(0), UNSELECTED_VIEW(1);

    }

    /**
     * When content is non-null the adapter keeps that same list object, so later changes through
     * either reference are visible to both.
     */
    private val items: MutableList<PlayerContent> = content ?: ArrayList()
    /**
     * -1 means no row is playing; holders compare it with their bindingAdapterPosition when bound.
     */
    private var playingPosition = -1

    /**
     * A var because the secondary constructor passes null to the primary one and then assigns the
     * real value here.
     */
    private var accessibilityIDs: PlayerRelatedAccessibilityIDs? = accessibilityIDs

    private var showAssetDescription = false
    private var assetDescriptionSize = 0.0
    private var itemWidth = 0
    private var itemHeight = 0
    private var horizontalSpacing = 0

    /**
     * Kept from onAttachedToRecyclerView so that tapping an unselected thumbnail can scroll the
     * list to that row.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Built in the screen callback with an empty source and "fit"; its width and height size every
     * logo container and seed each item's thumbnail resize properties.
     */
    private var defaultImageResizeProperties: ImageUtils.ImageResizeProperties? = null

    /**
     * Stays 0 until a selected row has been measured; after that, every row bound uses it as its
     * fixed height and it is never measured again.
     */
    private var selectedItemHeight = 0

    /**
     * Callbacks fired by thumbnail taps; play receives the adapter position and the asset id as a
     * string.
     */
    interface PlayerItemsClickListener {
        fun play(playerContentPosition: Int, assetId: String)
        fun expand(playerContentPosition: Int)
        fun getFavourites()

        fun addOrRemoveFavourite(playerContent: PlayerContent)
    }

    init {
        // The sizes below are assigned only inside this callback, so until it runs they stay 0 and
        // holders fall back to 0 or WRAP_CONTENT.
        DimensionUtils.getScreenDimensions { screenWidth: Int, screenHeight: Int ->
            horizontalSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                layout?.elementHorizontalSpacing?.toFloat() ?: 0f,
                App.instance.resources.displayMetrics
            ).toInt()
            // The screen width is split evenly by the column count, less one spacing; for example
            // 1080 px over 3 columns with 20 px spacing gives 360 - 20 = 340.
            itemWidth = ((screenWidth / (layout?.columns ?: 0f)) - horizontalSpacing).roundToInt()
            // A ratio above 1 divides the width and any other ratio multiplies it; with width 340,
            // a ratio of 1.5 gives 226 and a ratio of 0.5 gives 170.
            itemHeight =
                ((if (layout?.assetsFormatRatio ?: 0f > 1)
                    (itemWidth.toFloat()) / (layout?.assetsFormatRatio ?: 0f)
                else
                    itemWidth.toFloat() * (layout?.assetsFormatRatio ?: 0f))).toInt()

            // Height limit: 15% of the screen height on tablets, a third on phones
            val maxHeight =
                ((if (App.isTablet)
                    screenHeight.toFloat() * 0.15f
                else
                    screenHeight.toFloat() * 0.33333333f)).roundToInt()
            // Captured before the clamp below, so logo containers and thumbnails keep the
            // unclamped height while itemHeight becomes only the row minimum.
            defaultImageResizeProperties = ImageUtils.ImageResizeProperties(
                "",
                "fit",
                itemWidth,
                itemHeight
            )

            // Below 200 px the limit acts as a floor rather than a cap; for example a limit of 150
            // turns 120 into 150, while a limit of 360 turns 400 into 360.
            itemHeight = if (maxHeight < 200)
                max(itemHeight, maxHeight)
            else
                min(itemHeight, maxHeight)
        }
    }

    /**
     * The primary constructor and its init block run first, so the screen-based sizes are already
     * requested before these three fields are overwritten.
     */
    constructor(
        content: MutableList<PlayerContent>?,
        layout: Layout?,
        listener: PlayerItemsClickListener?,
        liveMode: Boolean,
        onLoadMoreListener: OnLoadMoreListener,
        presenter: BasePresenter?,
        showAssetDescription: Boolean,
        assetDescriptionSize: Double,
        accessibilityIDs: PlayerRelatedAccessibilityIDs?
    ) : this(content, layout, listener, liveMode, onLoadMoreListener, presenter, null) {
        this.showAssetDescription = showAssetDescription
        this.assetDescriptionSize = assetDescriptionSize
        this.accessibilityIDs = accessibilityIDs
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ViewType.SELECTED_VIEW.value) {
            val selectedBinding: ListItemPlayerASelectedBinding =
                DataBindingUtil.inflate(
                    LayoutInflater.from(parent.context),
                    R.layout.list_item_player_a_selected,
                    parent,
                    false
                )
            return SelectedViewHolder(selectedBinding)
        } else {
            val unSelectedBinding: ListItemPlayerAUnselectedBinding =
                DataBindingUtil.inflate(
                    LayoutInflater.from(parent.context),
                    R.layout.list_item_player_a_unselected,
                    parent,
                    false
                )
            return UnselectedViewHolder(unSelectedBinding)
        }
    }

    /**
     * loadMore fires each time the last position is bound, including rebinds of that row after
     * notifyItemChanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == items.size - 1) {
            onLoadMoreListener.loadMore()
        }

        if (holder is SelectedViewHolder) {
            holder.bind(items[position])
        } else if (holder is UnselectedViewHolder) {
            holder.bind(items[position])
        }
    }

    /**
     * Because the type comes from isSelected, flipping the flag and notifying the row swaps it to
     * the other layout on the next bind.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].isSelected) {
            ViewType.SELECTED_VIEW.value
        } else {
            ViewType.UNSELECTED_VIEW.value
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Shared base for both row kinds; subclasses supply the views it sizes and say whether their
     * height should be measured.
     */
    abstract inner class ViewHolder<T : ViewDataBinding>(baseBinding: T) :
        RecyclerView.ViewHolder(baseBinding.root) {
        protected var binding: T

        init {
            binding = baseBinding
            // Set once at creation, so rows created before the screen callback runs get a 0-by-0
            // container.
            logoPlayButtonContainer.layoutParams.width = defaultImageResizeProperties?.width ?: 0
            logoPlayButtonContainer.layoutParams.height = defaultImageResizeProperties?.height ?: 0
        }
        open fun bind(playerContent: PlayerContent) {
            // Width always wraps content; height wraps until a selected row has been measured,
            // then every row takes that measured height.
            val rootLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (selectedItemHeight == 0) ViewGroup.LayoutParams.WRAP_CONTENT else selectedItemHeight
            )

            // Only the first item gets a leading margin, so neighbouring rows are separated by one
            // trailing margin each; indexOf uses equality and returns the first match.
            rootLayoutParams.setMargins(
                if (items.indexOf(playerContent) == 0) horizontalSpacing else 0, 0,
                horizontalSpacing,
                0
            )

            // Each bind gives the item resize properties made from its own thumbnail plus the
            // shared default size.
            playerContent.thumbnailResizeProperties = ImageUtils.ImageResizeProperties(
                playerContent.thumbnail, defaultImageResizeProperties
            )

            rootLayout.minHeight = itemHeight
            rootLayout.layoutParams = rootLayoutParams

            // Only selected rows measure, after a 100 ms delay so the row has been laid out; every
            // later bind of either kind then uses the stored height.
            if (isVariableHeight && selectedItemHeight == 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    DimensionUtils.getViewDimensions(rootLayout) { _: Int, height: Int ->
                        selectedItemHeight = height
                    }
                }, 100)
            }
        }

        abstract val logoPlayButtonContainer: RelativeLayout
        abstract val rootLayout: ConstraintLayout
        abstract val isVariableHeight: Boolean
    }

    /**
     * Expanded row showing programme or asset details with optional info panes; tapping its
     * thumbnail only calls play.
     */
    inner class SelectedViewHolder(selectedBinding: ListItemPlayerASelectedBinding) :
        ViewHolder<ListItemPlayerASelectedBinding>(selectedBinding) {

        override val logoPlayButtonContainer: RelativeLayout
            get() = binding.logoPlayButtonContainer

        override val rootLayout: ConstraintLayout
            get() = binding.rootLayout

        override val isVariableHeight = true

        override fun bind(playerContent: PlayerContent) {
            super.bind(playerContent)

            binding.playerContent = playerContent
            // playingPosition is not stored on the item, so a stale position after inserts or
            // removals highlights the wrong row until rebound.
            val showCurrentPlayingItem = bindingAdapterPosition == playingPosition

            binding.accessibilityIDs = accessibilityIDs
            binding.showCurrentPlayingItem = showCurrentPlayingItem
            binding.play.visibility =
                if (showCurrentPlayingItem) View.GONE else View.VISIBLE
            binding.logoPlayButtonContainer.isSelected = showCurrentPlayingItem

            // Live mode takes the first of the current and next schedule entries, or null when
            // there are none; VOD uses an empty Scheduling so the non-null checks below hold.
            val playerContentScheduling = if (liveMode) {
                val scheduling =
                    LiveTvUtils.getCurrentAndNextSchedule(playerContent.scheduling)
                val hasScheduling = scheduling.isNotEmpty()
                if (hasScheduling) scheduling[0] else null
            } else {
                // Vod content has assets with no schedulings, so an empty schedule is used
                Scheduling()
            }

            if (liveMode) {
                // Hide now playing label to display start-end time instead
                binding.nowPlayingLabelTv.visibility = View.GONE
                // Set program name
                binding.contentNameTv.text = playerContentScheduling?.name
                // Set start and end time
                binding.contentAdditionalInfoTv.text =
                    LiveTvUtils.getTimeInfo(playerContentScheduling)
                // Set program short description
                binding.contentDescriptionTv.text = playerContentScheduling?.shortDescription
            } else {
                // show asset description holder
                binding.vodAssetDescription.visibility = View.VISIBLE

                binding.nowPlayingLabelTv.visibility =
                    if (showCurrentPlayingItem) View.VISIBLE else View.GONE
                // The presenter receives the resolved now_playing text; without a presenter the
                // label is empty.
                binding.nowPlayingLabelTv.text = presenter?.loadString(itemView.context.getString(R.string.now_playing))
                    ?: ""

                binding.contentNameTv.text = playerContent.title
                binding.contentAdditionalInfoTv.text = playerContent.subtitle
                binding.contentDescriptionTv.text = playerContent.description
            }

            //The overlay asset info pane is only shown for a selected content item when
            //'showAssetDescription' is true and assetDescriptionSize is equal to 0.
            //The side asset info pane is shown for a selected content item when
            //'showAssetDescription' is true and assetDescriptionSize is greater than 0,
            //or when 'showAssetDescription' is false.
            val showOverlayAssetInfoPane = (showAssetDescription &&
                    assetDescriptionSize == 0.0 &&
                    playerContent.isSelected &&
                    playerContentScheduling != null)

            // In live mode a row with no schedule entry shows neither pane whatever the flags,
            // because both expressions require a non-null schedule.
            val showSideAssetInfoPane = ((showAssetDescription &&
                    assetDescriptionSize > 0 &&
                    playerContent.isSelected &&
                    playerContentScheduling != null) || (!showAssetDescription &&
                    playerContentScheduling != null && playerContent.isSelected))
            binding.showOverlayAssetInfoPane = showOverlayAssetInfoPane
            binding.showSideAssetInfoPane = showSideAssetInfoPane

            // NO_POSITION is returned while the row is being removed or updates are pending, so
            // the tap is ignored then.
            binding.thumbnail.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                listener?.play(bindingAdapterPosition, playerContent.assetId.toString())
            }
        }
    }

    /**
     * Compact row; a tap scrolls to it, may ask to expand it, and then plays it.
     */
    inner class UnselectedViewHolder(unSelectedBinding: ListItemPlayerAUnselectedBinding) :
        ViewHolder<ListItemPlayerAUnselectedBinding>(unSelectedBinding) {

        override val logoPlayButtonContainer: RelativeLayout
            get() = binding.logoPlayButtonContainer

        override val rootLayout: ConstraintLayout
            get() = binding.rootLayout

        override val isVariableHeight = false

        override fun bind(playerContent: PlayerContent) {
            super.bind(playerContent)

            binding.playerContent = playerContent
            val showCurrentPlayingItem =
                bindingAdapterPosition == playingPosition

            binding.accessibilityIDs = accessibilityIDs
            binding.showCurrentPlayingItem = showCurrentPlayingItem
            binding.play.visibility =
                if (showCurrentPlayingItem) View.GONE else View.VISIBLE
            binding.logoPlayButtonContainer.isSelected = showCurrentPlayingItem

            binding.thumbnail.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // Expansion is requested only in live mode or when asset descriptions are shown,
                // and only for a row not already selected; play is called in every case.
                recyclerView?.scrollToPosition(bindingAdapterPosition)
                if(liveMode || showAssetDescription) {
                    if (!items[bindingAdapterPosition].isSelected) listener?.expand(bindingAdapterPosition)
                }
                listener?.play(bindingAdapterPosition, playerContent.assetId.toString())
            }
        }
    }

    /**
     * Clears the first selected item found, then selects the target; a target out of range only
     * clears, and picking the already selected row deselects and reselects it, notifying that row
     * twice.
     */
    fun expand(playerContentPosition: Int) {
        var selectedPosition = -1
        for(i in items.indices){
            if (items[i].isSelected) {
                selectedPosition = i
                break
            }
        }

        if (selectedPosition > -1 && selectedPosition < items.size) {
            items[selectedPosition].isSelected = false
            notifyItemChanged(selectedPosition)
        }

        if (playerContentPosition > -1 && playerContentPosition < items.size) {
            items[playerContentPosition].isSelected = true
            notifyItemChanged(playerContentPosition)
        }
    }

    /**
     * A playing row that is not selected is also refreshed so its playing state redraws in the
     * compact layout.
     */
    fun clearAllSelection() {
        for(i in items.indices){
            if(items[i].isSelected){
                items[i].isSelected = false
                // Each deselection refreshes row i.
                notifyItemChanged(i)
            }
            else if(i == playingPosition)
                notifyItemChanged(playingPosition)
        }
    }

    /**
     * Only stores the position; the caller must notify the affected rows for the change to show.
     */
    fun setPlayingPosition(videoPosition: Int) {
        playingPosition = videoPosition
    }

    /**
     * New items go after the current last row, so the insert starts at the old count; for example,
     * 10 existing items plus 5 new ones gives positions 10 to 14.
     */
    override fun addItems(newItems: List<PlayerContent>) {
        val pos = itemCount
        items.addAll(newItems)
        notifyItemRangeInserted(pos, newItems.size)
    }
}
