package uk.brinerix.template.mvp.register

import android.widget.ImageView
import com.squareup.picasso.Picasso
import uk.brinerix.template.R

/**
 * Loads the app's logo, at the size asked of the image server, into the image view; the bundled
 * logo when it cannot be loaded.
 */
class LogoImageCallback(private val imageView: ImageView) : (String?) -> Unit {
    override fun invoke(resizedUrl: String?) {
        if (resizedUrl.isNullOrEmpty()) {
            imageView.setImageResource(R.drawable.logo_image)
            return
        }
        Picasso.get().load(resizedUrl).error(R.drawable.logo_image).into(imageView)
    }
}
