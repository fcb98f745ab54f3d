package uk.brinerix.template.mvp.autoPlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView

/**
 * Fills the view with the colour (or the image), then (applyTransformer) makes its top see-through
 * over the asset image behind it, fading into the opaque colour (black for an image) below. The more of the image is on screen
 * (visibleHeightPercentage, 0 to 1), the taller the see-through part: at most
 * translucentVisibleHeightPercentage of the view, followed by a fade over
 * transitionSpaceBackgroundViewPercentage of it, and never over the bottom
 * opaquePartBackgroundViewPercentage, which stays opaque.
 */
class GradientTransformerImageViewLoader(
    view: ImageView,
    sourceType: SourceType,
    imageUrl: String?,
    color: Int?,
    private val translucentVisibleHeightPercentage: Float,
    private val opaquePartBackgroundViewPercentage: Float,
    private val transitionSpaceBackgroundViewPercentage: Float
) : ImageViewLoader(view, sourceType, imageUrl, color) {

    constructor(view: ImageView, color: Int, translucentVisibleHeightPercentage: Float, opaquePartBackgroundViewPercentage: Float,
                transitionSpaceBackgroundViewPercentage: Float) :
        this(view, SourceType.COLOR, null, color, translucentVisibleHeightPercentage, opaquePartBackgroundViewPercentage,
            transitionSpaceBackgroundViewPercentage)

    constructor(view: ImageView, imageUrl: String, translucentVisibleHeightPercentage: Float, opaquePartBackgroundViewPercentage: Float,
                transitionSpaceBackgroundViewPercentage: Float) :
        this(view, SourceType.IMAGE_URL, imageUrl, null, translucentVisibleHeightPercentage, opaquePartBackgroundViewPercentage,
            transitionSpaceBackgroundViewPercentage)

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
        val canvas = Canvas(bitmap)
        if (sourceType == SourceType.IMAGE_URL) {
            canvas.drawBitmap(source, 0f, 0f, null)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        view?.setImageBitmap(bitmap)
    }
}
