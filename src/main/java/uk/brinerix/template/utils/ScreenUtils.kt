package uk.brinerix.template.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * @description
 *      A set of static methods used for screen measurements
 */
object ScreenUtils {

    /**
     * Get the screen metrics
     *
     * @return DisplayMetrics the app screen metrics
     */
    @JvmStatic
    fun getScreenMetrics(context: Context?): DisplayMetrics {
        val screenMetrics = DisplayMetrics()

        // A null context, or a service that is not a WindowManager, returns an empty
        // DisplayMetrics whose fields are all zero.
        when (val windowManager = context?.getSystemService(
            Context.WINDOW_SERVICE
        )) {
            is WindowManager -> {
                // Real metrics give the full display size, including areas covered by system bars.
                windowManager.defaultDisplay?.getRealMetrics(screenMetrics)
            }
        }

        return screenMetrics
    }

    /**
     * @desc Used to calculate the values from the design to the screen
     * image:
     *          A - measure that appears in design
     *          B - Design size (PX) for the same measure type
     *          C - Screen size for the same measure type
     *          X - the convert value
     *
     *          X  = (A times C) / B
     */
    @JvmStatic
    fun convertFromDesign(designMeasure: Int, designBaseMeasurement: Int, screenMeasurement: Int): Int {
        // Multiplying before dividing keeps precision in integer math; for example, 100 on a 1920
        // design and a 1280 screen gives 66 after truncation. A base of 0 throws
        // ArithmeticException.
        return (designMeasure * screenMeasurement) / designBaseMeasurement
    }
}
