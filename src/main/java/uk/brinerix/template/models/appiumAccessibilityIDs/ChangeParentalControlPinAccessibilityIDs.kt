/*
 * Holds the accessibility id of the change-PIN screen's title, read from a string resource so UI
 * test tools can find that title by it.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

/**
 * The empty default lets an instance exist without a context, with an id that matches nothing.
 */
data class ChangeParentalControlPinAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        /**
         * A null context gives null.
         */
        fun createAccessibilityIDs(context: Context?): ChangeParentalControlPinAccessibilityIDs? {
            context ?: return null
            return ChangeParentalControlPinAccessibilityIDs(
                pageTitle = context.getString(R.string.appium_change_parental_control_pin_page_title)
            )
        }
    }
}
