package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

/**
 * The ids of the popup that creates the parental control PIN.
 */
data class CreatePinParentalControlAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        /**
         * A null context gives null.
         */
        fun createAccessibilityIDs(context: Context?): CreatePinParentalControlAccessibilityIDs? {
            context ?: return null
            return CreatePinParentalControlAccessibilityIDs(
                pageTitle = context.getString(R.string.appium_create_pin_parental_control_page_title)
            )
        }
    }
}
