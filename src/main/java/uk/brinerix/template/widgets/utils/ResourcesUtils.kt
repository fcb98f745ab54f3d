package uk.brinerix.template.widgets.utils

import android.graphics.LightingColorFilter
import android.widget.ProgressBar

/**
 * Resources utils
 *	
 * This handle edition of Android resources
 *	
 * @method changeProgressBarColor: change the given ProgressBar color 
 *	
 */
object ResourcesUtils {
    
    /**change the given ProgressBar color */
    @JvmStatic fun changeProgressBarColor(color: Int, progressBar: ProgressBar?) {
        // The multiplier zeroes red, green and blue and keeps alpha, so every pixel takes color's
        // RGB. A null bar or drawable does nothing.
        progressBar?.progressDrawable?.colorFilter = LightingColorFilter(-0x1000000, color)
    }
}
