/*
 * Callbacks the settings presenter uses to push list, terms and logout results to the screen, on
 * top of BaseView.
 */
package uk.brinerix.template.mvp.settings

import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.base.BaseView

interface SettingsView : BaseView {
    fun displayTermsAndCondition(termsAndConditions: SettingsItem?)
    fun displaySettings(settings: List<SettingsItem>?)
    fun displayNoSettings()
    fun onLogout()
}
