/*
 * Register screen contract: everything the login view offers, plus registration success and
 * terms/privacy text, with login success ignored by default.
 */
package uk.brinerix.template.mvp.register

import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.mvp.login.LoginView

interface RegisterView : LoginView {
    fun displayRegistrationSuccessful()
    fun displayTermsAndConditionsPrivacyText(terms: String, policyText: String)
    fun onLoginSuccess(login: LoginSuccessResponse?) {
        //default
    }
}
