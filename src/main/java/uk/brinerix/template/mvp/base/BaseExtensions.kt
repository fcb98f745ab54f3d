/*
 * Extension helpers on BasePresenter that choose device-specific presentation: App.isTablet
 * decides the orientation lock and which background image is shown. The logo and background are
 * loaded into an ImageView from the presenter's settings.
 */
package uk.brinerix.template.mvp.base

import android.content.pm.ActivityInfo
import android.widget.ImageView

import com.squareup.picasso.Picasso

import uk.brinerix.template.App
import uk.brinerix.template.widgets.utils.ImageUtils

/**
 * The sensor variants allow rotating between both landscape or both portrait directions.
 */
fun BasePresenter.getOrientation(): Int = if (App.isTablet) {
    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
} else {
    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
}

fun BasePresenter.setLogo(imageView: ImageView) {
    // A missing logo URL becomes an empty string before resizing.
    val logo: String = appSettings?.logoImage?.url ?: ""

    //Image resize
    ImageUtils.getResizeImageUrl(imageView, logo) { newSize ->
        Picasso.get().load(newSize).into(imageView)
    }
}

fun BasePresenter.setBackground(imageView: ImageView) {
    // Tablets use the horizontal image and phones use the vertical one.
    if (isBackgroundImage) {
        if (App.isTablet) {
            uk.brinerix.template.utils.ImageUtils.setImage(imageView, getBackground()?.horizontalImage?.urlHorizontal, false)
        } else {
            uk.brinerix.template.utils.ImageUtils.setImage(imageView, getBackground()?.verticalImage?.urlVertical, false)
        }
    } else {
        // Without a background image, a solid colour fills the view.
        imageView.setBackgroundColor(backgroundColor)
    }
}
