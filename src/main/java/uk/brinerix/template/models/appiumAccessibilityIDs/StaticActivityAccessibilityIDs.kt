package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R
import uk.brinerix.template.extensions.toSnakeLowerCase
import uk.brinerix.template.models.custom.SettingsItem

/**
 * The ids of a static page.
 */
data class StaticActivityAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        /**
         * Without a context the ids are empty; the page title names the page.
         */
        fun createAccessibilityIDs(context: Context? = null, staticItem: SettingsItem? = null): StaticActivityAccessibilityIDs {
            context ?: return StaticActivityAccessibilityIDs()
            return StaticActivityAccessibilityIDs(
                pageTitle = context.getString(R.string.appium_static_page_title, staticItem?.title.toSnakeLowerCase())
            )
        }
    }
}
