package uk.brinerix.template.mvp.autoPlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView

/**
 * Fills the view with the colour, then (applyTransformer) makes its top see-through over the asset
 * image behind it, fading into the opaque colour below. The more of the image is on screen
 * (visibleHeightPercentage, 0 to 1), the taller the see-through part: at most
 * translucentVisibleHeightPercentage of the view, followed by a fade over
 * transitionSpaceBackgroundViewPercentage of it, and never over the bottom
 * opaquePartBackgroundViewPercentage, which stays opaque.
 */
class GradientTransformerImageViewLoader(
    view: ImageView,
    color: Int,
    private val translucentVisibleHeightPercentage: Float,
    private val opaquePartBackgroundViewPercentage: Float,
    private val transitionSpaceBackgroundViewPercentage: Float
) : ImageViewLoader(view, color) {

    fun applyTransformer(visibleHeightPercentage: Float) {
        val source = originalBitmap ?: return
        val width = source.width
        val height = source.height
        if (width <= 0 || height <= 0) return

        val opaqueColor = color ?: Color.BLACK
        val transparentColor = Color.argb(0, Color.red(opaqueColor), Color.green(opaqueColor), Color.blue(opaqueColor))
        val visible = visibleHeightPercentage.coerceIn(0f, 1f)
        val opaqueStart = height * (1f - opaquePartBackgroundViewPercentage)
        val fadeEnd = minOf(height * (translucentVisibleHeightPercentage * visible + transitionSpaceBackgroundViewPercentage), opaqueStart)
        val fadeStart = minOf(height * translucentVisibleHeightPercentage * visible, fadeEnd)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = if (fadeEnd > fadeStart) {
            LinearGradient(0f, fadeStart, 0f, fadeEnd, transparentColor, opaqueColor, Shader.TileMode.CLAMP)
        } else {
            LinearGradient(0f, 0f, 0f, 1f, opaqueColor, opaqueColor, Shader.TileMode.CLAMP)
        }
        Canvas(bitmap).drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        view?.setImageBitmap(bitmap)
    }
}
