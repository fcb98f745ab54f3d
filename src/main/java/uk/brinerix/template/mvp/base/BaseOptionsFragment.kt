package uk.brinerix.template.mvp.base

import android.content.Intent

import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.biometricAuthentication.BiometricAuthenticationActivity
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.mvp.login.LoginView
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment

open class BaseOptionsFragment : AppVideoFeaturesFragment(), LoginView {

    private var _hasAccountChanged: Boolean = false

    private val presenter = BasePresenter.getInstance()
    /**
     * Taken when the fragment is created and refreshed in onPause; onResume compares it with the
     * current app language to detect a change made while this fragment was not showing.
     */
    private var currentLanguage: String = presenter.appLanguage
    private val loginPresenter: LoginPresenter by lazy { LoginPresenter(this, CrmRepositoryImpl()) }
    /**
     * Baseline for checkIfAccountTokenHasChanged. A change from null to a token also counts as an
     * account change.
     */
    private var previousAccountToken: String? = presenter.accountToken

    /**
     * This holds and option from the side menu.
     */
    var menuOptions: Options? = null

    /**
     * @see uk.brinerix.template.mvp.base.BaseActivity.resetHasInsertedParentalPinOnResume
     * Optional paremeter used in child BaseOptionFragment which help reset the inserted pin.
     * The default value is false.
     */
    protected var resetHasInsertedParentalPinOnResume: Boolean
        get() = (activity as? BaseActivity)?.resetHasInsertedParentalPinOnResume ?: false
        set(value) {
            (activity as? BaseActivity)?.resetHasInsertedParentalPinOnResume = value
        }

    /**
     * Activity callbacks of the host activity, if it implements them
     */
    private val activityCallbacks: ActivityCallbacks?
        get() = activity as? ActivityCallbacks

    private val hasAccountChanged: Boolean
        get() = _hasAccountChanged

    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {
        updateSideMenu()
    }

    override fun reloadAppSettings(onFinish: Runnable?) {

    }

    override fun onPause() {
        super.onPause()
        // Record the language on screen at pause time, so a change made elsewhere is picked up by
        // checkLanguageChange on the next resume.
        currentLanguage = presenter.appLanguage
    }

    override fun onResume() {
        super.onResume()
        // The anonymous sign-in state is settled before the language check and the biometric
        // prompt run.
        startAnonymousLogin()
        checkLanguageChange()
        startBiometricAuth()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the stored parental PIN only if the host activity was set to reset it.
        if (resetHasInsertedParentalPinOnResume) AppUtils.setHasInsertedParentalPin(false)
    }

    /**
     * Chrome cast menu options triggers
     */
    override fun onCastError() {
        // A cast error goes through onError with a null error, so subclasses handle it in one
        // place.
        onError(null)
    }

    open fun onChangeLanguage(language: String) {
        // Without a menu option there is nothing to reload for the new language.
        val options = menuOptions ?: return
        // The option is fetched again by id so that its contents follow the new language.
        menuOptions = presenter.getOption(options.id)
        App.currentMenuOption = menuOptions ?: options
    }

    private fun checkLanguageChange() {
        val languageCode = presenter.appLanguage
        if (currentLanguage != languageCode) onChangeLanguage(languageCode)
    }

    /**
     * BIOMETRICS
     */
    private fun startBiometricAuth() {
        // Prompts only when the device supports it and the user opted in. It is skipped after one
        // success in this launch, because BiometricAuthenticationActivity sets that flag when it
        // succeeds.
        if (presenter.supportsBiometricLogin() && SharedPreferencesUtils.hasUserBiometricAuthPermission()
                && !SharedPreferencesUtils.didUserBiometricAuthAfterAppLaunched()
        ) {
            startActivity(
                Intent(
                    activity,
                    BiometricAuthenticationActivity::class.java
                )
            )
        }
    }

    /**
     * User Creation
     */
    private fun startAnonymousLogin() {
        // Anonymous login has been switched off but an anonymous user is still signed in. Log out
        // and rebuild the menu.
        if (!presenter.isAnonymousLoginActive() && presenter.isUserLoggedIn() && presenter.isAnonymousUser()) {
            loginPresenter.logout(this, null)
            updateSideMenu()
        }
        // Signs in anonymously whenever anonymous login is active and nobody is signed in.
        if (presenter.isAnonymousLoginActive() && !presenter.isUserLoggedIn()) loginPresenter.anonymousLogin()
    }

    private fun updateSideMenu() {
        // The side menu is rebuilt through MainActivity.onStart. In any other host activity this
        // does nothing.
        if (activity is MainActivity) {
            (activity as MainActivity).onStart()
        }
    }

    /**
     * Pending deep links are handled in MainActivity.onResume, so this calls it directly.
     */
    fun runPendingDeeplink() {
        if (activity is MainActivity) {
            (activity as MainActivity).onResume()
        }
    }

    /* Listeners for Updating Account Data */

    /**
     * Listener that triggers when our account token changes. It currently only checks for difference
     * between previous token and new one.
     */
    private fun checkIfAccountTokenHasChanged() {
        val currentToken = presenter.accountToken
        _hasAccountChanged =
            currentToken != previousAccountToken // if token has changed, then account has changed
        // The new account is passed on before the baseline is moved. The next check then compares
        // against this token.
        if (_hasAccountChanged) onAccountChanged(presenter.account)
        previousAccountToken = currentToken // reset our previous token value to current
    }

    /**
     * Listener which is triggered when account token has changed. By default it goes back to home.
     *
     * @param account New account the app might have just switched to.
     */
    private fun onAccountChanged(account: AccountInfoResponse.AccountData?) {
        activityCallbacks?.backToHome()
    }

    override fun displayLoadingSimple(isLoading: Boolean) {

    }

    
    /**
     * Login View methods
     */
    override fun displayLoading(isLoading: Boolean) {

    }

    override fun displayPasswordRecovered() {

    }

    override fun onPasswordReset(successResponse: SuccessResponse?) {

    }

    override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {

    }

    override fun onError(error: Error?) {

    }
}
