/*
 * Fills an ImageView with a solid-colour bitmap or a resized remote image loaded by Picasso, sized
 * from the view's measured dimensions. The loader is itself the Picasso callback. Success and
 * failure both end in onLoadImage, the hook subclasses override, with originalBitmap set to the
 * shown bitmap or to null.
 */
package uk.brinerix.template.mvp.autoPlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import uk.brinerix.template.R
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils
import kotlin.math.max

open class ImageViewLoader(
    val view: ImageView?,
    val sourceType: SourceType?,
    val imageUrl : String?,
    val color: Int?
) : Callback {

    /**
     * Bitmap read back from the view's drawable after a load; it is null after an error.
     */
    var originalBitmap: Bitmap? = null

    constructor(view: ImageView, imageUrl: String?) : this(view, SourceType.IMAGE_URL, imageUrl, null)

    constructor(view: ImageView, color: Int?) : this(view, SourceType.COLOR, null, color)


    fun loadImage(onFinish: () -> Unit = {}) {
        DimensionUtils.getViewDimensions(view) { width, height ->
            val requiredResolution = max(width, height)
            // This is integer division. For a 2560x1440 view it gives 2, so the target becomes
            // 1280x720. For 2000x1000 it gives 1, and the size is kept even though it is over the
            // cap.
            val rtCompression = (requiredResolution / MAX_BITMAP_RESOLUTION)

            val viewWidth = if (rtCompression > 1) width / rtCompression else width
            val viewHeight = if (rtCompression > 1) height / rtCompression else height

            when(sourceType){
                SourceType.COLOR -> {
                    // The colour path is synchronous and calls onSuccess directly, so it reaches
                    // onLoadImage just as a Picasso load does.
                    val bitmap = Bitmap.createBitmap(
                        viewWidth, viewHeight, Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    // With a null colour nothing is drawn on the new bitmap.
                    color?.let { bgColor ->
                        canvas.drawColor(bgColor)
                    }
                    view?.setImageBitmap(bitmap)
                    onSuccess()
                }
                SourceType.IMAGE_URL -> {
                    imageUrl?.let { url ->
                        if (url.isNotEmpty()){
                            val uri = ImageUtils.getResizeImageUrl(url, viewWidth, viewHeight, "crop")
                            // Passing this as the Callback routes the result to onSuccess or
                            // onError. A null or empty URL starts no load, so onLoadImage is never
                            // called.
                            Picasso.get()?.load(uri)?.placeholder(R.drawable.placeholder_banner)?.into(view, this)
                        }
                    }
                }
                null -> {}
            }



            // onFinish runs right after the load is started and does not wait for the Picasso
            // callback.
            onFinish()
        }
    }

    override fun onSuccess() {
        originalBitmap = (view?.drawable as BitmapDrawable?)?.bitmap
        onLoadImage()
    }

    override fun onError(e: Exception?) {
        originalBitmap = null
        onLoadImage()
    }

    open fun onLoadImage(){}

    enum class SourceType {
        COLOR, IMAGE_URL
    }

    companion object{
        /**
         * Cap in pixels for the longer side, used as an integer divisor above.
         */
        const val MAX_BITMAP_RESOLUTION = 1280
    }

}
