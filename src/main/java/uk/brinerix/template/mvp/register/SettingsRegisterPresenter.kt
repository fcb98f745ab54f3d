/*
 * Extends the settings presenter with a step that builds a privacy-policy settings item from
 * stored settings and localized strings, then hands it to the register view.
 */
package uk.brinerix.template.mvp.register

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.settings.SettingsPresenter
import uk.brinerix.template.repositories.CrmRepository

class SettingsRegisterPresenter(
    val view : SettingsRegisterView,
    val repository : CrmRepository
) : SettingsPresenter(view, repository) {

    fun loadPrivacyPolicy() {
        val appContext = App.instance.applicationContext
        val privacyPolicy : SettingsItem?
        val settings = settingsRepository.getSettings()
        // The slug is null when settings or its slug is missing. Title, appLink and webLink all
        // come from the same settings_privacy string, and content is left empty.
        privacyPolicy = SettingsItem(
            slug = settings?.privacyPolicySlug ?: null,
            title = loadString(appContext.getString(R.string.settings_privacy)),
            type = "STATIC_TYPE_INFORMATIVE",
            iconSrc = loadString(appContext.getString(R.string.read_key)),
            appLink = loadString(appContext.getString(R.string.settings_privacy)),
            webLink = loadString(App.instance.applicationContext.getString(R.string.settings_privacy)),
            content = ""
        )
        view.displayPrivacyPolicy(privacyPolicy)
    }
}
