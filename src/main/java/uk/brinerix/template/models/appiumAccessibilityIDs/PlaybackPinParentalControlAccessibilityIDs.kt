package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

/**
 * The ids of the popup that asks for the parental control PIN before playback.
 */
data class PlaybackPinParentalControlAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        /**
         * A null context gives null.
         */
        fun createAccessibilityIDs(context: Context?): PlaybackPinParentalControlAccessibilityIDs? {
            context ?: return null
            return PlaybackPinParentalControlAccessibilityIDs(
                pageTitle = context.getString(R.string.appium_playback_pin_parental_control_page_title)
            )
        }
    }
}
