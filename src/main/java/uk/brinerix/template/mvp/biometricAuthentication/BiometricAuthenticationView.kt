package uk.brinerix.template.mvp.biometricAuthentication

import uk.brinerix.template.mvp.base.BaseView

/**
 * View for biometric authentication; only adds the logout-finished callback.
 */
interface BiometricAuthenticationView: BaseView {

    /**
     * Called once the logout has finished
     */
    fun displayLogoutSuccess()
}
