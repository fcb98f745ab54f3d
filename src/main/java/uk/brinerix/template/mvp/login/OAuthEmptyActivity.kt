package uk.brinerix.template.mvp.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AuthenticationProvider
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.settings.devicemanagement.DeviceListActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenPresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.utils.login.OpenIDLoginProvider

/**
 * Signs in with the app's OpenID Connect provider: it opens the provider's sign-in page in the
 * browser, which comes back to this screen (its redirect address) with the provider's token; the
 * token is kept in [AuthStateManager] and the user is signed in with it. The screen shows nothing
 * and finishes with RESULT_OK once signed in, or RESULT_CANCELED when the user comes back
 * without a token or the sign-in fails.
 */
class OAuthEmptyActivity : BaseActivity(), LoginView {

    private val presenter by lazy { LoginPresenter(this, CrmRepositoryImpl()) }
    private var loginProvider: LoginProvider? = null
    private var signInPageOpened = false
    private var leftForSignInPage = false
    private var isSigningIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signInPageOpened = savedInstanceState?.getBoolean(STATE_SIGN_IN_PAGE_OPENED) ?: false

        val provider = authProvider
        if (provider == null) {
            cancel()
            return
        }
        if (!handleRedirect(intent) && !signInPageOpened) {
            openSignInPage(provider)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRedirect(intent)
    }

    override fun onPause() {
        super.onPause()
        if (signInPageOpened) leftForSignInPage = true
    }

    override fun onResume() {
        super.onResume()
        // Back from the browser without a token: the user gave up.
        if (leftForSignInPage && !isSigningIn) cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_SIGN_IN_PAGE_OPENED, signInPageOpened)
    }

    private fun openSignInPage(provider: AuthenticationProvider) {
        val endpoint = provider.authEndpoint
        if (endpoint.isNullOrEmpty()) {
            cancel()
            return
        }
        // A path is taken on the API's address, like the email and password provider's.
        val address = if (endpoint.startsWith("/")) "${ApiUtils.getBaseUrl()}${endpoint.substring(1)}" else endpoint
        val uri = Uri.parse(address).buildUpon()
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("provider", provider.provider)
            .build()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            signInPageOpened = true
        } catch (e: ActivityNotFoundException) {
            onError(Error(e.localizedMessage))
        }
    }

    /**
     * Signs in with the token that the provider's redirect carries, in its query or its fragment.
     * False when the intent is not the redirect.
     */
    private fun handleRedirect(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme != REDIRECT_SCHEME) return false
        // Only a redirect that answers the sign-in page this screen opened is taken.
        if (!signInPageOpened) {
            cancel()
            return true
        }
        val fragment = uri.encodedFragment?.let { Uri.parse("?$it") }
        val token = TOKEN_PARAMETERS.firstNotNullOfOrNull { name ->
            uri.getQueryParameter(name) ?: fragment?.getQueryParameter(name)
        }
        if (token.isNullOrEmpty()) {
            cancel()
            return true
        }
        isSigningIn = true
        AuthStateManager.saveToken(token)
        val provider = OpenIDLoginProvider(token, authProvider?.provider ?: "", presenter.appLanguage)
        loginProvider = provider
        presenter.login(provider)
        return true
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun reloadAppSettings(onFinish: Runnable?) {
        SplashScreenPresenter(this).loadConfigs(onFinish)
    }

    override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {
        val intent = Intent(this, DeviceListActivity::class.java)
        intent.putExtra("ARG_TEMPORARY_AUTH_TOKEN", temporaryAuthToken)
        intent.putExtra("ARG_TEMPORARY_ACCOUNT_TOKEN", temporaryAccountToken)
        startActivityForResult(intent, REMOVE_SESSION_REQUEST_CODE)
        Toast.makeText(this, presenter.loadString(getString(R.string.device_limit_key)), Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REMOVE_SESSION_REQUEST_CODE) {
            val provider = loginProvider
            if (resultCode == Activity.RESULT_OK && provider != null) {
                presenter.login(provider)
            } else {
                Toast.makeText(this, presenter.loadString(getString(R.string.device_removal_fail_key)), Toast.LENGTH_SHORT).show()
                cancel()
            }
        }
    }

    override fun onError(error: Error?) {
        Toast.makeText(this, error.getDescriptionOrDefault(), Toast.LENGTH_SHORT).show()
        cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    companion object {
        private const val STATE_SIGN_IN_PAGE_OPENED = "STATE_SIGN_IN_PAGE_OPENED"
        private const val REMOVE_SESSION_REQUEST_CODE = 9101
        private val TOKEN_PARAMETERS = listOf("access_token", "id_token", "token")

        /**
         * The redirect address that the provider sends the user back to (declared for this
         * screen in the manifest).
         */
        const val REDIRECT_SCHEME = "uk.brinerix.template"
        const val REDIRECT_URI = "$REDIRECT_SCHEME://oauth"

        /**
         * The app's OpenID Connect provider, or null when the app has none.
         */
        val authProvider: AuthenticationProvider?
            get() = LoginProvider.getProvider("openid_connect")

        /**
         * True when sign-in goes through the OpenID Connect provider instead of the login screen.
         */
        fun presentOAuth(): Boolean = LoginProvider.hasAuthTypeOAuth()

        /**
         * Hands the kept provider token to onSuccess, for a new sign-in with it; onError when
         * there is none (the user must sign in through this screen again).
         */
        fun refreshAuthToken(onSuccess: (String?) -> Unit, onError: () -> Unit) {
            val token = AuthStateManager.token
            if (token.isNullOrEmpty()) onError() else onSuccess(token)
        }
    }
}
