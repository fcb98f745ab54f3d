package uk.brinerix.template.utils

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils.CircleTransform
import uk.brinerix.template.widgets.utils.ImageUtils.ImageResizeProperties
import uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl

/**
 * Loads the app's images into image views with Picasso. The sizing of image URLs is the widgets'
 * ImageUtils'; this one only loads.
 */
object ImageUtils {

    /**
     * Picasso refuses an empty path, so a missing URL is loaded as a non-empty one that fails and
     * shows the error image.
     */
    private fun load(url: String?): RequestCreator =
        Picasso.get().load(if (url.isNullOrEmpty()) "not empty" else url)

    @JvmStatic
    fun setImage(imageView: ImageView?, url: String?) {
        setImage(imageView, url, true)
    }

    /**
     * With a placeholder, the banner placeholder shows while loading and when the load fails;
     * without one (backgrounds, logos) the view keeps what it showed.
     */
    @JvmStatic
    fun setImage(imageView: ImageView?, url: String?, withPlaceholder: Boolean) {
        imageView ?: return
        val request = load(url)
        if (withPlaceholder) request.placeholder(R.drawable.placeholder_banner).error(R.drawable.placeholder_banner)
        request.into(imageView)
    }

    /**
     * Loads url, or when it is null the URL of resizeProperties sized for its width and height.
     */
    @JvmStatic
    fun setImage(imageView: ImageView?, url: String?, resizeProperties: ImageResizeProperties?) {
        setImage(imageView, url ?: resizeProperties?.getResizeUrl())
    }

    @JvmStatic
    fun setImageWithDrawablePlaceholder(imageView: ImageView?, url: String?, placeholder: Drawable) {
        imageView ?: return
        load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    @JvmStatic
    fun setImageNoPlaceholder(imageView: ImageView?, url: String?) {
        imageView ?: return
        load(url).into(imageView)
    }

    /**
     * onSuccess runs once the image is shown; a failed load does not call it.
     */
    @JvmStatic
    fun setImageNoPlaceholderWithCallback(imageView: ImageView?, url: String?, onSuccess: () -> Unit) {
        imageView ?: return
        load(url).into(imageView, object : Callback {
            override fun onSuccess() = onSuccess()

            override fun onError(e: Exception?) {}
        })
    }

    /**
     * Waits for the view's size, then loads the URL sized for it with the given scale type.
     */
    @JvmStatic
    fun setImageWithSizeOfImageView(imageView: ImageView?, url: String?, scaleType: String) {
        imageView ?: return
        DimensionUtils.getViewDimensions(imageView) { width, height ->
            setImage(imageView, getResizeImageUrl(url, width, height, scaleType))
        }
    }

    /**
     * The image fades in from transparent once loaded.
     */
    @JvmStatic
    fun loadImageWithFadeInAnimation(imageView: ImageView?, url: String?) {
        imageView ?: return
        imageView.alpha = 0f
        load(url).into(imageView, object : Callback {
            override fun onSuccess() {
                imageView.animate().alpha(1f).setDuration(FADE_IN_DURATION_MS).start()
            }

            override fun onError(e: Exception?) {
                imageView.alpha = 1f
            }
        })
    }

    /**
     * Loads a drawable of the app; onLoaded runs once it is shown.
     */
    @JvmStatic
    fun loadDrawableImage(imageView: ImageView?, drawableRes: Int, onLoaded: () -> Unit) {
        imageView ?: return
        Picasso.get().load(drawableRes).into(imageView, object : Callback {
            override fun onSuccess() = onLoaded()

            override fun onError(e: Exception?) {}
        })
    }

    @JvmStatic
    fun setCastImage(imageView: ImageView?, resizeProperties: ImageResizeProperties?) {
        setImage(imageView, resizeProperties?.getResizeUrl())
    }

    /**
     * A profile's picture in a circle: its own image, else its avatar. Paths relative to the API
     * are taken one level above its base URL, avatars under "avatars/" there.
     */
    @JvmStatic
    fun setProfileImage(imageView: ImageView?, profile: ProfilesResponse.Profile?) {
        val imageUrl = profile?.image?.imageUrl
        if (!imageUrl.isNullOrEmpty()) {
            setCircleImage(imageView, absoluteUrl(imageUrl, ""))
        } else {
            setAvatarImage(imageView, profile?.avatar?.url)
        }
    }

    @JvmStatic
    fun setAvatarImage(imageView: ImageView?, avatarUrl: String?) {
        setCircleImage(imageView, if (avatarUrl.isNullOrEmpty()) null else absoluteUrl(avatarUrl, "avatars/"))
    }

    private fun absoluteUrl(url: String, folder: String): String =
        if (Uri.parse(url).isRelative) "${ApiUtils.getBaseUrl()}../$folder$url" else url

    private fun setCircleImage(imageView: ImageView?, url: String?) {
        imageView ?: return
        load(url).placeholder(R.drawable.placeholder_square).error(R.drawable.placeholder_square)
            .transform(CircleTransform()).into(imageView)
    }

    private const val FADE_IN_DURATION_MS = 500L
}
