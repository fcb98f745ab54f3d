/*
 * Callbacks a login presenter uses to report results to its screen; implementers must provide only
 * the first two, and the others default to doing nothing.
 */
package uk.brinerix.template.mvp.login

import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseView

interface LoginView : BaseView {
    fun displayLoginSuccessful(hasSubscriptionActive: Boolean)
    fun reloadAppSettings(onFinish: Runnable?)
    fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {}
    fun onPasswordReset(successResponse: SuccessResponse?) {}
    fun displayPasswordRecovered() {}
    fun displayLoadingSimple(isLoading: Boolean) {}
}
