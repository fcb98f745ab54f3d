/*
 * Interface through which a language settings screen is given a language list, told of an update,
 * or told there are no languages.
 */
package uk.brinerix.template.mvp.settings.language

import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.mvp.base.BaseView

interface LanguageListView : BaseView {
    fun displayLanguages(languages: List<LanguagesResponse.Language>?)
    fun onLanguageUpdated()
    fun displayNoLanguages()
}
