/*
 * Abstract activity behind the landing screens; it serves as the view for both a
 * LandingScreenPresenter and a LoginPresenter. Subclasses supply the binding, the background
 * image, the Facebook button, the styles, the loading indicator and the no-languages display.
 * onCreate restores the saved Facebook provider, reads the layout type, fixes the orientation and
 * starts the notifications handler. onStart either skips ahead or applies the background. Actions
 * are routed by name to login, registration, OAuth, about, language or splash screens. A
 * device-limit round trip through DeviceListActivity, using request code 1, retries the Facebook
 * login with the provider kept across recreation.
 */
package uk.brinerix.template.mvp.landingscreen.layouts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleRegistry
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.Locale
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LandingPage
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.landingscreen.LandingScreenNotificationDeeplinkActions
import uk.brinerix.template.mvp.landingscreen.LandingScreenNotificationsHandler
import uk.brinerix.template.mvp.landingscreen.LandingScreenPresenter
import uk.brinerix.template.mvp.landingscreen.LandingScreenView
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.mvp.login.LoginView
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.register.RegisterActivity
import uk.brinerix.template.mvp.settings.about.AboutActivity
import uk.brinerix.template.mvp.settings.devicemanagement.DeviceListActivity
import uk.brinerix.template.mvp.settings.language.LanguageListActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.login.FacebookLoginProviderImpl
import uk.brinerix.template.utils.login.LoginProvider

abstract class BaseLandingScreenActivity<T : ViewDataBinding?> : BaseActivity(), LandingScreenView,
    LoginView, OnLandingButtonClickListener, LandingScreenNotificationDeeplinkActions {
    /**
     * Created lazily on first use, with this activity as its view; onDestroy detaches it.
     */
    private val landingPresenter: LandingScreenPresenter by lazy {
        LandingScreenPresenter(this, CmsRepositoryImpl())
    }
    protected val loginPresenter: LoginPresenter by lazy {
        LoginPresenter(this, CrmRepositoryImpl())
    }

    private val landingScreenNotificationsHandler: LandingScreenNotificationsHandler by lazy {
        LandingScreenNotificationsHandler()
    }

    /**
     * Null until a subclass sets it, and rootView stays null until then.
     */
    protected var binding: T? = null
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Set by the facebook action and cleared when the Facebook button has to be clicked instead.
     * It is saved in instance state, so the retry after the device list still works if the
     * activity was recreated.
     */
    private var facebookLoginProvider: LoginProvider? = null
    protected var layoutType: String? = null

    abstract fun getFacebookLoginButton(): View?
    abstract fun getBackgroundIv(): ImageView?
    protected abstract fun loadViewStyles()
    protected val rootView: ViewGroup?
        get() = binding?.root as? ViewGroup

    /**
     * Null when lifecycle is not a LifecycleRegistry; the notifications handler receives whatever
     * this yields.
     */
    private val lifecycleReg: LifecycleRegistry?
        get() = lifecycle as? LifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated activity has a saved provider to restore.
        if (savedInstanceState != null) {
            facebookLoginProvider = savedInstanceState.getParcelable("SAVED_LOGIN_PROVIDER")
        }
        // May be null when the launching intent carries no LANDING_TYPE_KEY extra.
        layoutType = intent.getStringExtra(LANDING_TYPE_KEY)
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        landingScreenNotificationsHandler.init(intent, landingPresenter, this, lifecycleReg)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("SAVED_LOGIN_PROVIDER", facebookLoginProvider)
    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


    /**
     * Reruns the subclass's loadViewStyles after the base class has handled the language change.
     */
    override fun onChangeLanguage(languageCode: String) {
        super.onChangeLanguage(languageCode)
        loadViewStyles()
    }

    override fun onStart() {
        super.onStart()
        // The type is lowercased with Locale.ROOT so that values such as "None" or "NONE" still
        // match the contains check.
        val landingScreenType = landingPresenter.appSettings?.landingPage?.type?.toLowerCase(Locale.ROOT)
        // A "none" landing type skips the landing screen and goes straight to browsing
        if (landingScreenType?.contains("none") == true) {
            // The landing screen is skipped through onItemClicked, so the subclass's explore
            // handling applies. Neither branch returns, so the background is still applied
            // afterwards.
            val appiumId = if (loginPresenter.appSettings?.landingPage?.isDynamicLandingScreen() == true) getString(R.string.appium_landing_b_explore) else getString(R.string.appium_landing_a_explore)
            onItemClicked(LandingPage.Button("explore", null, null, appiumId))
        } else if (landingPresenter.isUserLoggedIn() && !landingPresenter.isAnonymousUser()) {
            val intent = Intent(this, SplashScreenActivity::class.java)
            startActivity(intent)
            finish()
        }
        val rootView = rootView
        val backgroundIv = getBackgroundIv()
        if (rootView != null && backgroundIv != null) {
            AppUtils.setBackground(rootView, backgroundIv, landingPresenter, App.currentMenuOption)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loginPresenter.detach()
        landingPresenter.detach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook's login request code is forwarded to the callback manager. Request code 1
        // matches the one onDeviceLimit uses.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode == 1) {
            // Returning from the device list opened on device limit
            if (resultCode == Activity.RESULT_OK && facebookLoginProvider != null) {
                // Retries the same Facebook login once the user has freed a device slot. Any other
                // result, including backing out, shows the removal-failed toast.
                loginPresenter.login(facebookLoginProvider)
            } else {
                Toast.makeText(
                    this,
                    landingPresenter.loadString(getString(R.string.device_removal_fail_key)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * A null action is ignored, and so are unknown actions. For sign_in and sign_up, OAuth is
     * required when any authentication provider has authType openid_connect, compared
     * case-insensitively. In that case OAuthEmptyActivity opens instead of LoginActivity or
     * RegisterActivity.
     */
    private fun handleItemClick(action: String?) {
        action?.let {
            var isOAuthRequired = false
            if (action == "sign_in" || action == "sign_up") {
                val authenticationProviders = loginPresenter.appSettings?.userConfigurations?.authenticationProviders
                isOAuthRequired = ListUtils.hasElement(authenticationProviders) { item ->
                    item.authType.equals("openid_connect", true)
                }
            }
            when (action) {
                "facebook" -> if (AccessToken.getCurrentAccessToken() != null) {
                    val token = AccessToken.getCurrentAccessToken()!!.token
                    facebookLoginProvider = FacebookLoginProviderImpl.getInstance(token, loginPresenter.appLanguage)
                    loginPresenter.login(facebookLoginProvider)
                } else {
                    getFacebookLoginButton()?.performClick()
                    facebookLoginProvider = null
                }
                "explore" -> {
                    val intent = Intent(this@BaseLandingScreenActivity, SplashScreenActivity::class.java)
                    // Tells the splash screen to skip login. finish keeps the user from returning
                    // here with back.
                    intent.putExtra("ARG_IGNORE_LOGIN", true)
                    startActivity(intent)
                    finish()
                }
                "sign_in" -> startActivity(
                    if (isOAuthRequired) Intent(
                        this,
                        OAuthEmptyActivity::class.java
                    ) else Intent(this, LoginActivity::class.java)
                )
                "sign_up" -> {
                    startActivity(
                        if (isOAuthRequired) {
                            Intent(this, OAuthEmptyActivity::class.java)
                        } else {
                            Intent(this, RegisterActivity::class.java)
                        }
                    )
                }
                "about" -> startActivity(Intent(this, AboutActivity::class.java))
                "languages" -> LanguageListActivity.startActivity(this, this::class.java)
            }
        }
    }

    /**
     * Subclasses must implement the no-languages display and the loading indicator.
     */
    abstract override fun onNoMoreLanguages()
    abstract override fun displayLoading(isLoading: Boolean)
    /**
     * Left empty here, so button handling is up to subclasses.
     */
    override fun onItemClicked(button: LandingPage.Button?) {}
    override fun onLanguages(availableLanguages: List<LanguagesResponse.Language>?) {}
    override fun onError(error: Error?) {
        // Any presenter error also hides the languages, as having no other languages does.
        onNoMoreLanguages()
        showToast(error.getDescriptionOrDefault())
    }

    /**
     * Passes the temporary tokens to the device list. Request code 1 links the result back to the
     * retry branch in onActivityResult.
     */
    override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {
        val intent = Intent(this, DeviceListActivity::class.java)
        intent.putExtra("ARG_TEMPORARY_AUTH_TOKEN", temporaryAuthToken)
        intent.putExtra("ARG_TEMPORARY_ACCOUNT_TOKEN", temporaryAccountToken)
        startActivityForResult(intent, 1)
        Toast.makeText(this, landingPresenter.loadString(getString(R.string.device_limit_key)), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * These login outcomes need no action here; subclasses may override them.
     */
    override fun onPasswordReset(passwordResetResponse: SuccessResponse?) {}
    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {}
    override fun displayPasswordRecovered() {}
    override fun reloadAppSettings(completionRunnable: Runnable?) {}
    /**
     * Notification deeplinks reuse the click routing, so the OAuth check also applies here.
     */
    override fun openLoginActivity() {
        handleItemClick("sign_in")
    }

    /**
     * Goes through the explore route, which sets ARG_IGNORE_LOGIN and finishes this screen.
     */
    override fun deeplinkToSplashScreenActivity() {
        handleItemClick("explore")
    }

    companion object {
        const val BASE_FRAGMENT_DISPLAY_SETTINGS_TAG = "@ displaySettings"
        /**
         * Intent extra name that onCreate reads into layoutType.
         */
        const val LANDING_TYPE_KEY = "LANDING_TYPE"
        const val TOO_MANY_BUTTONS = "There are too many buttons to be shown"
    }
}
