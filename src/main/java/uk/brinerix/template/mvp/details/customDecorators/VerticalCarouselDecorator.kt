/*
 * Applies carousel margins along a vertical list. After the base offsets are set, the first item
 * gets the start margin as its top offset and the last item gets the end margin as its bottom
 * offset. No spacing is added here, so the items in between keep the base offsets.
 */
package uk.brinerix.template.mvp.details.customDecorators

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.widgets.widgets.decorators.ItemDecorator

class VerticalCarouselDecorator : CarouselDecorator {
    constructor(horizontalMargin: Int, verticalMargin: Int, columns: Int) : super(
        horizontalMargin,
        verticalMargin,
        columns,
        true
    )

    constructor(
        context: Context,
        horizontalMargin: Int,
        verticalMargin: Int,
        columns: Int,
        startMargin: Int,
        endMargin: Int
    ) : super(
        context,
        horizontalMargin,
        verticalMargin,
        columns,
        true,
        startMargin,
        endMargin
    )

    constructor(
        other: ItemDecorator,
        startMargin: Int,
        endMargin: Int
    ) : super(other, startMargin, endMargin)

    constructor(
        other: ItemDecorator,
        margin: Int
    ) : super(other, margin)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = getItemPosition(view)
        val itemCount = getItemCount(parent)
        if (position == 0) {
            outRect.top = startMargin
        }
        // A null item count makes index 0 the last one. With a count of 1, the only item gets both
        // the top and the bottom margin.
        if (position == itemCount?.minus(1) ?: 0) {
            outRect.bottom = endMargin
        }
    }
}
