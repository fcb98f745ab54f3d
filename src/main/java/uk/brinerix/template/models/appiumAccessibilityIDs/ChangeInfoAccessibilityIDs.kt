/*
 * Supplies the Appium accessibility id strings for the change-info screen, reading each one from
 * string resources through the given context. The result is null when no context is available.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

data class ChangeInfoAccessibilityIDs(
    val pageTitle: String="",
    val updateButton: String= "",
    val changePictureButton: String= "",
    val nameField: String= "",
    val emailField: String= "",
    val successErrorMessage: String= "",
){
    companion object{
        fun createAccessibilityIDs(context: Context?): ChangeInfoAccessibilityIDs?{
            // Without a context no resource can be read, so the caller gets null instead of an
            // object of empty defaults.
            if (context==null) return null
            return ChangeInfoAccessibilityIDs(
                pageTitle = context.getString(R.string.appium_change_info_page_title),
                updateButton = context.getString(R.string.appium_change_info_update_button),
                changePictureButton = context.getString(R.string.appium_change_info_change_picture_button),
                nameField = context.getString(R.string.appium_change_info_name_field),
                emailField = context.getString(R.string.appium_change_info_email_field),
                successErrorMessage = context.getString(R.string.appium_all_views_success_error_message),
            )
        }
    }
}
