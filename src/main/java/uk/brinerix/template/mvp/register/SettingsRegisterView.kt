/*
 * Settings view contract extended with a callback that receives the privacy-policy item to show.
 */
package uk.brinerix.template.mvp.register

import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.settings.SettingsView

interface SettingsRegisterView: SettingsView {
    fun displayPrivacyPolicy(privacyPolicy: SettingsItem)
}
