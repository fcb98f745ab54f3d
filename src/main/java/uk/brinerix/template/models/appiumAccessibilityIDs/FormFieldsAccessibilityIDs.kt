/*
 * Holds accessibility IDs for the name, email, password and show-password fields. They are built
 * either from sign-up string resources or from a ChangeInfoAccessibilityIDs, and both factories
 * return null when given null.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

data class FormFieldsAccessibilityIDs(
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val showPassword: String = ""
) {
    companion object {
        fun createRegisterActivityAccessibilityIDs(context: Context?) : FormFieldsAccessibilityIDs? {
            context ?: return null

            return FormFieldsAccessibilityIDs(
                name = context.getString(R.string.appium_sign_up_name),
                email = context.getString(R.string.appium_sign_up_email),
                password = context.getString(R.string.appium_sign_up_password),
                showPassword = context.getString(R.string.appium_sign_up_show_password)
            )
        }

        /**
         * Only the name and email IDs come from the source object. The password and show-password
         * IDs are left empty, so this path gives those fields no ID.
         */
        fun createAccessibilityIDs(accessibilityIDs: ChangeInfoAccessibilityIDs?): FormFieldsAccessibilityIDs? {
            accessibilityIDs ?: return null

            return FormFieldsAccessibilityIDs(
                name = accessibilityIDs.nameField,
                email = accessibilityIDs.emailField,
                password = "",
                showPassword = ""
            )
        }
    }
}
