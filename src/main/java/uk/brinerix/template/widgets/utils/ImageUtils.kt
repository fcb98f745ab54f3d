/*
 * Builds resized image URLs by inserting a target height, width and scale type before the file
 * extension, and crops bitmaps to circles for Picasso. The view overload waits for DimensionUtils
 * to measure the view, then uses the fit scale type. ImageResizeProperties holds a URL with its
 * target size, plus a shared screen-sized default that stays null until
 * createDefaultImageResizeProperties runs.
 */
package uk.brinerix.template.widgets.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import com.squareup.picasso.Transformation
import org.parceler.Parcel
import kotlin.math.roundToInt

object ImageUtils {
    @JvmStatic
    fun getResizeImageUrl(imageView: ImageView?, realImageUrl: String?, onGetResizeImageUrl: (String?) -> Unit) {
        DimensionUtils.getViewDimensions(imageView) { width, height ->
            onGetResizeImageUrl(getResizeImageUrl(realImageUrl, width, height, "fit"))
        }
    }

    @JvmStatic
    fun getResizeImageUrl(realImageUrl: String?, width: Int, height: Int, scaleType: String?): String {
        // The fixed placeholder string is returned instead of a URL when the URL is null, empty or
        // has no dot, or when both sides are 0 or less.
        if(realImageUrl == null || realImageUrl.isEmpty() || (height <= 0 && width <= 0) || !realImageUrl.contains(".")) return "not empty"
        val ratio = width / height.toFloat()

        val maxSize = 2500
        var fixedHeight = height
        var fixedWidth = width
        // Sizes are capped at 2500. For example, 2000 by 4000 has a ratio of 0.5 and becomes 1250
        // by 2500. A width still above the cap is set to 2500 and the height is divided by the
        // ratio.
        if(fixedHeight > maxSize) {
            fixedWidth = (ratio * maxSize).roundToInt()
            fixedHeight = maxSize
        }
        if(fixedWidth > maxSize) {
            fixedHeight = (fixedHeight / ratio).roundToInt()
            fixedWidth = maxSize
        }

        // The URL is split at its last dot, so "a/pic.jpg" at 300 by 200 with "fit" becomes
        // "a/pic-h200_w300_fit.jpg". A side of 0 is dropped together with the underscore.
        val end = realImageUrl.substring(0, realImageUrl.lastIndexOf("."))
        val separator = "-"
        val maxWidth = (if (fixedWidth > 0) "w$fixedWidth" else "")
        val space = if (fixedWidth > 0 && fixedHeight > 0) "_" else ""
        val maxHeight = (if (fixedHeight > 0) "h$fixedHeight" else "")
        val start = realImageUrl.substring(realImageUrl.lastIndexOf("."))
        return "$end$separator$maxHeight$space$maxWidth" + "_$scaleType$start"
    }

    @Parcel
    class ImageResizeProperties() {

        companion object {
            private var screenSizeImageResizeProperties: ImageResizeProperties? = null

            @JvmStatic
            fun getScreenSizeImageResizeProperties() : ImageResizeProperties? {
                return this.screenSizeImageResizeProperties
            }

            @JvmStatic
            fun createDefaultImageResizeProperties() {
                DimensionUtils.getScreenDimensions() { width, height ->
                    this.screenSizeImageResizeProperties = ImageResizeProperties("", "fit", width, height)
                }
            }
        }

        var defaultUrl:String? = null; private set
        var width:Int = 0; private set
        var height:Int = 0; private set
        private var scaleType:String? = null

        constructor(url: String, scaleType: String, width: Int, height: Int) : this() {
            init(url, scaleType, width, height)
        }
        /**
         * Copies the defaults, or zeros and nulls when there are none, and then replaces only the
         * URL, and only if one is given.
         */
        constructor(url: String?, defaultImageResizeProperties: ImageResizeProperties?) : this() {
            init(defaultImageResizeProperties?.defaultUrl, defaultImageResizeProperties?.scaleType, defaultImageResizeProperties?.width ?: 0, defaultImageResizeProperties?.height ?: 0)
            if(url != null) {
                this.defaultUrl = url
            }
        }

        public fun init(url: String?, scaleType: String?, width: Int, height: Int) {
            this.defaultUrl = url
            this.scaleType = scaleType
            this.width = width
            this.height = height
        }

        /**
         * A resized URL is built only when width and height are positive and the scale type is
         * non-empty; otherwise the stored URL is returned unchanged.
         */
        public fun getResizeUrl() : String? {
            if(width > 0 && height > 0 && !scaleType.isNullOrEmpty()) {
                scaleType?.let {
                    return getResizeImageUrl(defaultUrl, width, height, it)
                }
            }

            return defaultUrl
        }
    }

    class CircleTransform : Transformation {
        /**
         * Crops the centered square, so 400 by 300 gives a 300 square starting at x 50, then
         * paints it as a circle through a shader. Both the source and the crop are recycled,
         * because a new bitmap is returned.
         */
        override fun transform(source: Bitmap): Bitmap {
            val size = Math.min(source.width, source.height)

            val x = (source.width - size) / 2
            val y = (source.height - size) / 2

            val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
            if(squaredBitmap != source) {
                source.recycle()
            }

            val bitmap = Bitmap.createBitmap(size, size, squaredBitmap.config)

            val canvas = Canvas(bitmap)
            val paint = Paint()
            val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.setShader(shader)
            paint.setAntiAlias(true)

            val r = size/2f
            canvas.drawCircle(r, r, r, paint)

            squaredBitmap.recycle()
            return bitmap
        }

        /**
         * Picasso uses this key to tell this transformation's cached results apart.
         */
        override fun key(): String = "circle"

    }
}
