/*
 * Loads a remote image into an ImageView through Picasso at a size chosen for the view.
 */
package uk.brinerix.template.extensions

import android.widget.ImageView
import com.squareup.picasso.Picasso
import uk.brinerix.template.R
import uk.brinerix.template.widgets.utils.ImageUtils

fun ImageView.loadImage(imageUrl: String?, placeholder: Int = R.drawable.placeholder_featured) {
	// Null or empty URLs leave the view untouched, placeholder included.
	if (imageUrl.isNullOrEmpty()) return
	ImageUtils.getResizeImageUrl(this, imageUrl) { resizeImageUrl ->
		Picasso.get()
			.load(resizeImageUrl)
			.placeholder(placeholder)
			.error(placeholder)
			.into(this)
	}
}
