package uk.brinerix.template.mvp.register

import uk.brinerix.template.models.custom.SettingsItem

/**
 * Takes the terms and the privacy policy pages that [SettingsRegisterPresenter] builds into the
 * two slots of the array given (terms first), for the register screen's links to open them.
 */
class SettingsRegisterViewHandler(private val termsAndPrivacyPolicy: Array<SettingsItem?>) : SettingsRegisterView {

    override fun displayTermsAndCondition(termsAndConditions: SettingsItem?) {
        termsAndPrivacyPolicy[TERMS_AND_CONDITIONS] = termsAndConditions
    }

    override fun displayPrivacyPolicy(privacyPolicy: SettingsItem) {
        termsAndPrivacyPolicy[PRIVACY_POLICY] = privacyPolicy
    }

    override fun displaySettings(settings: List<SettingsItem>?) {}

    override fun displayNoSettings() {}

    override fun onLogout() {}

    companion object {
        const val TERMS_AND_CONDITIONS = 0
        const val PRIVACY_POLICY = 1
    }
}
