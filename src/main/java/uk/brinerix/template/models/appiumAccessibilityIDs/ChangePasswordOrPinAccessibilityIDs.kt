package uk.brinerix.template.models.appiumAccessibilityIDs

/**
 * The ids of the screen that changes either the password or the parental control PIN.
 */
data class ChangePasswordOrPinAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        fun createAccessibilityIDs(accessibilityIDs: ChangePasswordAccessibilityIDs?): ChangePasswordOrPinAccessibilityIDs? {
            accessibilityIDs ?: return null
            return ChangePasswordOrPinAccessibilityIDs(pageTitle = accessibilityIDs.pageTitle)
        }

        fun createAccessibilityIDs(accessibilityIDs: ChangeParentalControlPinAccessibilityIDs?): ChangePasswordOrPinAccessibilityIDs? {
            accessibilityIDs ?: return null
            return ChangePasswordOrPinAccessibilityIDs(pageTitle = accessibilityIDs.pageTitle)
        }
    }
}
