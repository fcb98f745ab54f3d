/*
 * Applies carousel spacing along a horizontal list. The base decorator fills the offsets first.
 * Then the first item gets the start margin on its left, every item before the last index gets
 * spaceSize dp as right spacing, and the last item gets the end margin on its right.
 */
package uk.brinerix.template.mvp.details.customDecorators

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import uk.brinerix.template.widgets.widgets.decorators.ItemDecorator

class HorizontalCarouselDecorator : CarouselDecorator {

    constructor(horizontalMargin: Int, verticalMargin: Int, columns: Int) : super(
        horizontalMargin,
        verticalMargin,
        columns,
        false
    )

    constructor(spaceSize: Int) : super(spaceSize)

    constructor(other: ItemDecorator , margin: Int) : super(other, margin)

    constructor(
        context: Context,
        horizontalMargin: Int,
        verticalMargin: Int,
        columns: Int,
        startMargin: Int,
        endMargin: Int
    ) : super(context, horizontalMargin, verticalMargin, columns, false, startMargin, endMargin)

    constructor(
        other: ItemDecorator,
        startMargin: Int,
        endMargin: Int
    ) : super(other, startMargin, endMargin)


    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // This runs first so that the base offsets stay on every side that the code below does not
        // overwrite.
        super.getItemOffsets(outRect, view, parent, state)
        val position = getItemPosition(view)
        val itemCount = getItemCount(parent)

        if (position == 0) {
            outRect.left = startMargin
        }
        // The elvis binds tighter than ==, so a null item count makes index 0 the last one. With 3
        // items, position 2 is the last and gets endMargin.
        if (position == itemCount?.minus(1) ?: 0) {
            outRect.right = endMargin
        }

        // Every item except the last gets the spacing (in dp) on its right side
        if (position < itemCount?.minus(1) ?: 0) {
            // With 3 items and spaceSize 8, positions 0 and 1 get 8 dp converted to pixels. When
            // the item count is null, no item gets this spacing.
            outRect.right = convertDpToPixel(spaceSize.toFloat(), parent.context).roundToInt()
        }
    }
}
