/*
 * Adds spacing around RecyclerView items by giving each item half of a configured horizontal and
 * vertical margin on each side, so two neighbouring items end up separated by the full margin. The
 * margins are set once at construction: from dp values converted with the screen density, from raw
 * pixels, or by copying another decorator. Helper methods read an item's adapter position and the
 * adapter's item count from a RecyclerView.
 */
package uk.brinerix.template.widgets.widgets.decorators

import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

open class ItemDecorator : RecyclerView.ItemDecoration {
    private var horizontalMarginPx = 0
    private var verticalMarginPx = 0
    private var columns = 0
    private var isVertical: Boolean = true

    constructor(
        context: Context,
        horizontalMargin: Int,
        verticalMargin: Int,
        columns: Int,
        isVertical: Boolean
    ) {
        // Converts dp to px as dp * densityDpi / 160 and then rounds, so 16 dp at 480 dpi gives 48
        // px.
        horizontalMarginPx = convertDpToPixel(horizontalMargin.toFloat(), context).roundToInt()
        verticalMarginPx = convertDpToPixel(verticalMargin.toFloat(), context).roundToInt()
        // Column counts below 1, including 0 and negatives, are clamped to 1.
        this.columns = kotlin.math.max(1, columns)
        this.isVertical = isVertical
    }

    constructor(horizontalMargin: Int, verticalMargin: Int, columns: Int, isVertical: Boolean) {
        horizontalMarginPx = horizontalMargin
        verticalMarginPx = verticalMargin
        this.columns = kotlin.math.max(1, columns)
        this.isVertical = isVertical
    }

    constructor(other: ItemDecorator) {
        horizontalMarginPx = other.horizontalMarginPx
        verticalMarginPx = other.verticalMarginPx
        columns = other.columns
        isVertical = other.isVertical
    }

    /**
     * Leaves both margins at 0 and vertical mode on, so every offset this decorator sets is 0.
     */
    constructor()

    /**
     * Return the position of the given view in the adapter
     */
    fun getItemPosition(view: View) =
        (view.layoutParams as? RecyclerView.LayoutParams)?.viewAdapterPosition ?: 0


    /**
     * Get adapter item count
     */
    fun getItemCount(recyclerView: RecyclerView): Int? {
        // Returns 0 when no adapter is attached, and never returns null despite the nullable
        // return type.
        return try {
            val adapter = recyclerView.adapter
            adapter?.itemCount ?: 0
        } catch (e: NullPointerException) {
            0
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (isVertical) {
            // Integer halving drops an odd pixel: a 9 px margin gives 4 px per side, so
            // neighbouring items are 8 px apart.
            outRect.top = verticalMarginPx / 2
            outRect.bottom = verticalMarginPx / 2
            outRect.right = horizontalMarginPx / 2
            outRect.left = horizontalMarginPx / 2
        } else {
            // In horizontal mode only left and right are set here, and top and bottom are not
            // touched.
            outRect.right = horizontalMarginPx / 2
            outRect.left = horizontalMarginPx / 2
        }
    }

    companion object {
        fun convertDpToPixel(dp: Float, context: Context): Float {
            return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }
    }
}
