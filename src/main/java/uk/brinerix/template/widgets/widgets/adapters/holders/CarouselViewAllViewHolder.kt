/*
 * Holds the view-all cell's title view and reports the cell's clicks. With a null listener, clicks
 * do nothing.
 */
package uk.brinerix.template.widgets.widgets.adapters.holders

import android.view.View
import android.widget.TextView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

/**
 * The "view all" cell of a carousel (layout list_item_carousel_view_all); a click tells the
 * listener.
 */
class CarouselViewAllViewHolder(
    itemView: View,
    private val listener: OnCarouselViewAllClickedListener?
) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<Contents>(itemView) {

    interface OnCarouselViewAllClickedListener {
        fun onViewAllClicked()
    }

    /**
     * requireViewById throws if the layout lacks view_all_title.
     */
    val title: TextView = itemView.requireViewById(R.id.view_all_title)

    init {
        itemView.setOnClickListener { listener?.onViewAllClicked() }
    }
}
