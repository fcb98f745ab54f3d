/*
 * Base decorator for carousel lists. It holds start, end and spacing values that its horizontal
 * and vertical subclasses apply when they set item offsets. Its factories choose which subclass to
 * use from a Layout's orientation string. The constructor that takes a Context converts dp margins
 * to pixels, while the constructors that take another ItemDecorator store the margins unchanged.
 */
package uk.brinerix.template.mvp.details.customDecorators

import android.content.Context
import kotlin.math.roundToInt
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.widgets.widgets.decorators.ItemDecorator

open class CarouselDecorator : ItemDecorator{

    protected var startMargin = 0
    /**
     * This is copied from startMargin once, during construction, so both start at 0. After that
     * the two fields are independent.
     */
    protected var endMargin = startMargin
    protected var spaceSize: Int = 0


    /**
     * Sets only the spacing, so both margins stay 0.
     */
    constructor(spaceSize: Int){
        this.spaceSize = spaceSize
    }

    constructor(horizontalMargin: Int, verticalMargin: Int, columns: Int, isVertical: Boolean) : super(
        horizontalMargin,
        verticalMargin,
        columns,
        isVertical
    )

    constructor(
        context: Context,
        horizontalMargin: Int,
        verticalMargin: Int,
        columns: Int,
        isVertical: Boolean,
        startMargin: Int,
        endMargin: Int
    ) : super(context, horizontalMargin, verticalMargin, columns, isVertical){
        // Margins passed here are read as dp and rounded to whole pixels.
        this.startMargin = convertDpToPixel(startMargin.toFloat(), context).roundToInt()
        this.endMargin = convertDpToPixel(endMargin.toFloat(), context).roundToInt()
    }

    constructor(other: ItemDecorator , startMargin: Int, endMargin: Int) : super(other){
        this.startMargin = startMargin
        this.endMargin = endMargin
    }

    constructor(other: ItemDecorator , margin: Int) : super(other){
        this.startMargin = margin
        this.endMargin = margin
    }

    companion object {
        /**
         * Returns null when there is no layout. Otherwise it builds a zero-margin decorator whose
         * column count comes from the layout and which is vertical only for a single column. For
         * example, columns 1 gives isVertical true and columns 3 gives false.
         */
        fun createCarouselDecorator(context: Context, layout: Layout?, margin: Int): ItemDecorator ?{
            return if (layout == null) null else createCarouselDecorator(
                layout,
                ItemDecorator(context, 0, 0, layout.columns.toInt(), layout.columns.toInt() == 1),
                margin
            )
        }

        // Wraps the decorator according to the layout orientation; other orientations keep it unchanged
        fun createCarouselDecorator(layout: Layout?, itemDecorator: ItemDecorator, margin: Int): ItemDecorator {
            return when {
                layout == null -> {
                    return itemDecorator
                }
                // Only the exact lowercase strings match. Any other value reaches the else branch.
                layout.orientation == "horizontal" -> {
                    HorizontalCarouselDecorator(itemDecorator, margin)
                }
                layout.orientation == "vertical" -> {
                    VerticalCarouselDecorator(itemDecorator, margin)
                }
                else -> {
                    itemDecorator
                }
            }
        }
    }
}
