package uk.brinerix.template.extensions

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

/**
 * The display the context shows on (Android 11 and later, for a context tied to one), else the
 * window manager's default display.
 */
@Suppress("DEPRECATION")
fun WindowManager.getDisplay(context: Context): Display? =
    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching { context.display }.getOrNull() else null)
        ?: defaultDisplay

/**
 * Fills displayMetrics with the real size and density of that display.
 */
fun WindowManager.getDisplayMetrics(context: Context, displayMetrics: DisplayMetrics) {
    getDisplay(context)?.getRealMetrics(displayMetrics)
}
