package uk.brinerix.template.models.appiumAccessibilityIDs

/**
 * The ids of the parental control PIN popup, from those of the case it is shown for.
 */
data class ParentalControlPopupAccessibilityIDs(
    val pageTitle: String = ""
) {
    companion object {
        fun createAccessibilityIDs(accessibilityIDs: PlaybackPinParentalControlAccessibilityIDs?): ParentalControlPopupAccessibilityIDs? {
            accessibilityIDs ?: return null
            return ParentalControlPopupAccessibilityIDs(pageTitle = accessibilityIDs.pageTitle)
        }

        fun createAccessibilityIDs(accessibilityIDs: CreatePinParentalControlAccessibilityIDs?): ParentalControlPopupAccessibilityIDs? {
            accessibilityIDs ?: return null
            return ParentalControlPopupAccessibilityIDs(pageTitle = accessibilityIDs.pageTitle)
        }
    }
}
