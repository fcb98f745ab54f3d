/*
 * Finds a carousel item's views once, when the holder is made, and wires a click, a long click and
 * a delete-button click to the listener. Each handler reads the holder's position at click time
 * through itemPosition. That method drops holders with no position and shifts for a leading
 * view-all cell, so the listener's number indexes the playlist's items rather than the adapter's
 * rows.
 */
package uk.brinerix.template.widgets.widgets.adapters.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

/**
 * One item of a carousel (layout list_item_grid_carousel or one with the same ids). A click, a long
 * click or a click on its delete button tells the listener the item's position among the playlist's
 * items: with the "view all" cell first (viewAll 1), adapter positions are one ahead of them.
 */
class CarouselItemViewHolder(
    itemView: View,
    private val listener: OnCarouselItemItemClickedListener?,
    private val viewAll: Int
) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(itemView) {

    /**
     * This holder calls only the first three methods; onSearchItemClicked is never called from
     * here.
     */
    interface OnCarouselItemItemClickedListener {
        fun onItemClicked(adapterPosition: Int)
        fun onItemLongClicked(adapterPosition: Int)
        fun onItemDeleteButtonClicked(adapterPosition: Int)
        fun onSearchItemClicked()
    }

    /**
     * requireViewById throws when an id is missing, so any layout used with this holder must carry
     * all seventeen ids.
     */
    val itemContainerLL: LinearLayout = itemView.requireViewById(R.id.item_container_ll)
    val itemContainer: View = itemView.requireViewById(R.id.item_container)
    val image: ImageView = itemView.requireViewById(R.id.image)
    val imageLoader: ProgressBar = itemView.requireViewById(R.id.imageLoader)
    val badge: ImageView = itemView.requireViewById(R.id.badge)
    val removeButton: ImageView = itemView.requireViewById(R.id.delete_button)
    val metadataContainer: LinearLayout = itemView.requireViewById(R.id.metada_container)
    val insideTitle: TextView = itemView.requireViewById(R.id.inside_title)
    val subTitle: TextView = itemView.requireViewById(R.id.inside_subtitle)
    val rating: TextView = itemView.requireViewById(R.id.rating)
    val bookmark: ProgressBar = itemView.requireViewById(R.id.bookmark)
    val bellowContainer: LinearLayout = itemView.requireViewById(R.id.bellow_title_container)
    val bellowTitle: TextView = itemView.requireViewById(R.id.bellow_title)
    val bellowSubtitle: TextView = itemView.requireViewById(R.id.bellow_subtitle)
    val menuContainer: View = itemView.requireViewById(R.id.menu_container)
    val menuImage: ImageView = itemView.requireViewById(R.id.menu_image)
    val menuName: TextView = itemView.requireViewById(R.id.menu_name)

    /**
     * The handlers are set once per holder and look up the position on each click, so rebinding
     * the holder to another row needs no new listeners.
     */
    init {
        itemView.setOnClickListener {
            itemPosition()?.let { listener?.onItemClicked(it) }
        }
        // Returning true consumes the long press, so no plain click follows it, even when no
        // position was found.
        itemView.setOnLongClickListener {
            itemPosition()?.let { listener?.onItemLongClicked(it) }
            true
        }
        removeButton.setOnClickListener {
            itemPosition()?.let { listener?.onItemDeleteButtonClicked(it) }
        }
    }

    /**
     * Example: with viewAll 1 and adapter position 3, the listener gets 2; with viewAll 2 or -1,
     * it gets 3. NO_POSITION gives null, so no callback fires.
     */
    private fun itemPosition(): Int? {
        val position = bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return null
        return if (viewAll == VIEW_ALL_FIRST) position - 1 else position
    }

    companion object {
        /**
         * Same value that PlaylistListAdapter maps "first" to.
         */
        private const val VIEW_ALL_FIRST = 1
    }
}
