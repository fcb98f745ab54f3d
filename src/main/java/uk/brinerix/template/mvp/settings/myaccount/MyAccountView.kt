/*
 * Callbacks that MyAccountPresenter uses to show the settings menu, the subscription availability
 * and the logout completion.
 */
package uk.brinerix.template.mvp.settings.myaccount

import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.base.BaseView

interface MyAccountView : BaseView {
    fun displayMyAccountSettings(settingsItems: List<SettingsItem>)
    fun displayNoSettings()
    fun hasSubscriptionAvailable(isSubscriptionAvailable: Boolean)
    fun onLogout()
}
