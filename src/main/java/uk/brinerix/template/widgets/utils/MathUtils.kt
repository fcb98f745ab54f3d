package uk.brinerix.template.widgets.utils

/**
 * Converts ratings between a 0 to 100 scale and a 0 to 5 scale, so 80 becomes 4.
 */
object MathUtils {

    @JvmStatic
    fun getScaledRatingAsFullOrHalf(realRatio: Float): Float {
        var scaledRating: Float = getScaledRating(realRatio)
        val floored = scaledRating.toInt()
        // A fraction above 0.25 becomes .5 and anything else is dropped: 3.8 gives 3.5, and 3.2
        // gives 3.
        scaledRating -= (scaledRating - floored).takeIf { it > 0.25 }?.minus(0.5f) ?: run {
            scaledRating - floored
        }
        return scaledRating
    }

    @JvmStatic
    fun getScaledRatingAsString(realRatio: Float): String {
        val scaledRating = getScaledRating(realRatio)
        val remainder = scaledRating % 1
        // Whole ratings print with no decimals, such as "4"; others print with one, such as "4.5".
        return if(remainder == 0f) {
            String.format("%.0f", scaledRating)
        } else {
            String.format("%.1f", scaledRating)
        }
    }

    @JvmStatic
    fun getScaledRating(realRatio: Float): Float {
        return realRatio*5/100
    }

    // ......................................................................................
    // other methods
    @JvmStatic
    fun upscaleRating(rating: Float): Float = 100 * rating / 5
}
