/*
 * Callbacks the landing presenter uses to report either the other available languages or that none
 * remain.
 */
package uk.brinerix.template.mvp.landingscreen

import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.mvp.base.BaseView

interface LandingScreenView : BaseView {

    fun onNoMoreLanguages()

    fun onLanguages(availableLanguages: List<LanguagesResponse.Language>?)
}
