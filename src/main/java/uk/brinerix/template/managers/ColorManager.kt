package uk.brinerix.template.managers

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The app's colours, read from its resources through the application (ColorManagerContext).
 */
object ColorManager {
    @JvmStatic
    @ColorInt
    fun getColor(@ColorRes colorResId: Int): Int = ContextCompat.getColor(ColorManagerContext(), colorResId)
}
