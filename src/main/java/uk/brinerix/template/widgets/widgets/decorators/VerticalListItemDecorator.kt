package uk.brinerix.template.widgets.widgets.decorators

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing for a vertical list, in pixels: itemSpacing between two items, topMargin above the
 * first item, bottomMargin below the last one, and startMargin and endMargin on every item's
 * sides.
 */
class VerticalListItemDecorator(
    private val itemSpacing: Int,
    private val topMargin: Int,
    private val bottomMargin: Int,
    private val startMargin: Int,
    private val endMargin: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val lastPosition = state.itemCount - 1

        outRect.left = startMargin
        outRect.right = endMargin
        outRect.top = if (position == 0) topMargin else itemSpacing
        outRect.bottom = if (position == lastPosition) bottomMargin else 0
    }
}
