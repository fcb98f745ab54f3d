package uk.brinerix.template.models.appiumAccessibilityIDs

import org.parceler.Parcel

/**
 * The ids of the settings screen: its title and its rows.
 */
@Parcel
data class SettingsAccessibilityIDs(
    val pageTitle: String = "",
    val myAccount: String = "",
    val login: String = "",
    val register: String = "",
    val changeLanguage: String = "",
    val termsConditions: String = "",
    val privacy: String = "",
    val help: String = "",
    val about: String = ""
)
