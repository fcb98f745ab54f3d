/*
 * Holds the accessibility id of the change-password screen's title, read from a string resource so
 * UI test tools can find it.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

/**
 * The empty default gives an id that matches nothing when no context built it.
 */
data class ChangePasswordAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        /**
         * A null context gives null.
         */
        fun createAccessibilityIDs(context: Context?): ChangePasswordAccessibilityIDs? {
            context ?: return null
            return ChangePasswordAccessibilityIDs(
                pageTitle = context.getString(R.string.appium_change_password_page_title)
            )
        }
    }
}
