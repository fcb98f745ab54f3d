/*
 * Shows the caller's mutable list of PlayerContent and appends later pages into it. Selection
 * lives in each item's isSelected flag, and select rewrites the flags so that at most one item is
 * selected. The cell size is computed when a holder is created and stored in adapter fields, so
 * every later bind uses the latest size. A scroll position set before the RecyclerView is attached
 * is replayed in onAttachedToRecyclerView. A click reports the position to the listener's expand
 * (only when descriptions are shown) and then to play, with the asset id.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt
import uk.brinerix.template.R
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.livetv.LiveTvUtils
import uk.brinerix.template.widgets.utils.ImageUtils

/**
 * The related contents of players B and D, in a row: thumbnail, title and subtitle. The selected
 * one is highlighted and, with showAssetDescription, shows its description (a live channel's
 * programme on air). A click selects the content and asks the listener to play it; showing the
 * last item asks for the next page.
 */
class PlayerBAdapter(
    private val items: MutableList<PlayerContent>?,
    private val listener: PlayerAAdapter.PlayerItemsClickListener?,
    private val presenter: BasePresenter?,
    private val layout: Layout?,
    private val onLoadMoreListener: OnLoadMoreListener?,
    private val showAssetDescription: Boolean,
    private val assetDescriptionSize: Double,
    private val accessibilityIDs: PlayerRelatedAccessibilityIDs?
) : RecyclerView.Adapter<PlayerBAdapter.ViewHolder>(), BasePlayerAdapter {

    private var recyclerView: RecyclerView? = null
    /**
     * Kept so that a scroll requested before attachment is not lost.
     */
    private var scrollPosition = RecyclerView.NO_POSITION
    /**
     * The cell size in pixels, shared by all holders. Both stay 0 until a holder is created with a
     * layout that has columns.
     */
    private var width = 0
    private var height = 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Replays a scroll that was requested while the adapter was detached.
        if (scrollPosition != RecyclerView.NO_POSITION) recyclerView.scrollToPosition(scrollPosition)
    }

    override fun addItems(newItems: List<PlayerContent>) {
        // The old size is taken before adding. With 12 items and 6 new ones, positions 12 to 17
        // are inserted.
        val previousSize = itemCount
        items?.addAll(newItems)
        notifyItemRangeInserted(previousSize, newItems.size)
    }

    /**
     * Selects the content at that position and no other; an out-of-range one clears the selection.
     */
    fun select(playerContentPosition: Int) {
        items ?: return
        // Only items whose flag changes are redrawn. Moving the selection from 2 to 5 notifies
        // just rows 2 and 5.
        items.forEachIndexed { index, playerContent ->
            val selected = index == playerContentPosition
            if (playerContent.isSelected != selected) {
                playerContent.isSelected = selected
                notifyItemChanged(index)
            }
        }
    }

    /**
     * The list shows that position now, or once it is attached.
     */
    fun setScrollPosition(position: Int) {
        scrollPosition = position
        // NO_POSITION is stored but never scrolled to. Without an attached list, the position
        // waits for onAttachedToRecyclerView.
        if (position != RecyclerView.NO_POSITION) recyclerView?.scrollToPosition(position)
    }

    fun clearAllSelection() {
        // -1 matches no index, so every item is deselected.
        select(RecyclerView.NO_POSITION)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_player_b, parent, false)
        // Each cell takes an equal share of the screen width over the layout's columns, less the
        // spacing; its height follows the layout's ratio.
        if (layout != null && layout.columns > 0) {
            // The spacing is treated as dp and scaled by screen density. 8 at density 2.75 gives
            // 22 px.
            val spacing = (layout.elementHorizontalSpacing * parent.resources.displayMetrics.density).roundToInt()
            // Uses the full screen width, not the parent's width. For example, 1080 px, 3 columns
            // and 22 px of spacing give 338 px.
            width = (parent.resources.displayMetrics.widthPixels / layout.columns.toFloat() - spacing).roundToInt()
            // A ratio of 1.5 gives 225. A ratio of 0 or less keeps the previous height, which is 0
            // until one is set.
            if (layout.assetsFormatRatio > 0) height = (width / layout.assetsFormatRatio).toInt()
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = spacing
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Asks for the next page whenever the last row binds. With a null list the target is -1
        // and no position matches.
        if (position == (items?.size ?: 0) - 1) onLoadMoreListener?.loadMore()
        // getOrNull skips binding when the list is null or shorter than the position.
        items?.getOrNull(position)?.let { holder.bind(it) }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView = itemView.requireViewById(R.id.player_b_thumbnail_iv)
        private val title: TextView = itemView.requireViewById(R.id.player_b_title_tv)
        private val subtitle: TextView = itemView.requireViewById(R.id.player_b_subtitle_tv)
        private val description: TextView = itemView.requireViewById(R.id.player_b_description_tv)

        fun bind(playerContent: PlayerContent) {
            // The thumbnail is sized only when both sizes are positive. Otherwise its XML size
            // stays, and the same values, 0 included, still go into the resize URL.
            if (width > 0 && height > 0) {
                thumbnail.layoutParams.width = width
                thumbnail.layoutParams.height = height
            }
            Picasso.get()
                .load(ImageUtils.getResizeImageUrl(playerContent.thumbnail, width, height, layout?.imageResizeType))
                .placeholder(R.drawable.placeholder_featured)
                .error(R.drawable.placeholder_featured)
                .into(thumbnail)
            // The accessibility ids become content descriptions. A null set clears them.
            thumbnail.contentDescription = accessibilityIDs?.relatedPoster
            title.text = playerContent.title
            title.contentDescription = accessibilityIDs?.relatedTitle
            subtitle.text = playerContent.subtitle
            subtitle.contentDescription = accessibilityIDs?.relatedMetadata

            // A live channel describes the programme on air, other contents themselves.
            val text = if (playerContent.isLiveChannel) {
                // Only the first current-and-next entry is used. A missing name leaves just the
                // time text, trimmed.
                LiveTvUtils.getCurrentAndNextSchedule(playerContent.scheduling).firstOrNull()?.let {
                    "${it.name ?: ""} ${LiveTvUtils.getTimeInfo(it)}".trim()
                }
            } else playerContent.description
            description.text = text
            // All three conditions must hold. A selected live channel with nothing on air keeps
            // its description hidden.
            description.visibility =
                if (showAssetDescription && playerContent.isSelected && !text.isNullOrEmpty()) View.VISIBLE else View.GONE

            itemView.isSelected = playerContent.isSelected
            // 0 is transparent. The colour is reset on every bind because holders are reused.
            itemView.setBackgroundColor(
                if (playerContent.isSelected) ContextCompat.getColor(itemView.context, R.color.colorAccent) else 0
            )
            itemView.setOnClickListener {
                // The position is read at click time, while the asset id comes from the item
                // captured when the row was bound.
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // expand is called before play, and only when descriptions are shown.
                if (showAssetDescription) listener?.expand(position)
                listener?.play(position, playerContent.assetId.toString())
            }
        }
    }
}
