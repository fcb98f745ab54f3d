/*
 * Shows the app's entry screen and sends the user to login, registration, language choice,
 * browsing, or Facebook/Twitter sign-in. Labels, button visibility and background come from app
 * settings and CMS strings held by LandingScreenPresenter. Social sign-in goes through
 * LoginPresenter, which answers through the LoginView callbacks. When it reports a device limit,
 * the device list opens for a result, and on return the remembered provider retries the login. The
 * deeplink action methods reuse the same click routing as the buttons.
 */
package uk.brinerix.template.mvp.landingscreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleRegistry
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterSession
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.Locale
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityLandingScreenBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.mvp.login.LoginView
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.register.RegisterActivity
import uk.brinerix.template.mvp.settings.devicemanagement.DeviceListActivity
import uk.brinerix.template.mvp.settings.language.LanguageListActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.login.FacebookLoginProviderImpl
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.utils.login.TwitterLoginProviderImpl

/**
 * The landing screen activity, where the user can go to the sign in page or the registration page.
 * Sign in with Facebook or Twitter is also handled here.
 *
 */
class LandingScreenActivity : BaseActivity(), LandingScreenView, LoginView, View.OnClickListener,
    LandingScreenNotificationDeeplinkActions {

    /**
     * Holds the provider of the last Facebook attempt so it can be retried after devices are
     * removed; only this provider is written to the saved instance state.
     */
    private var facebookLoginProvider: LoginProvider? = null
    private var twitterLoginProvider: LoginProvider? = null
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Created lazily on first use; onCreate first touches it when passing it to the notifications
     * handler, before any settings are read.
     */
    private val presenter by lazy { LandingScreenPresenter(this, CmsRepositoryImpl()) }
    private val loginPresenter by lazy { LoginPresenter(this, CrmRepositoryImpl()) }
    private val landingScreenNotificationsHandler: LandingScreenNotificationsHandler
            by lazy { BaseLandingScreenNotificationsHandler.createBaseLandingScreenNotificationsHandler() }
    var binding: ActivityLandingScreenBinding? = null
    private var availableLanguages: List<LanguagesResponse.Language>? = null

    /**
     * When true, onStart acts as if the browse button was pressed.
     */
    private var skipLandingScreen: Boolean = false
    private var showCustomLandingScreen: Boolean = false

    /**
     * Null when the lifecycle is not a LifecycleRegistry, and the handler then receives null.
     */
    private val lifecycleReg: LifecycleRegistry?
        get() = lifecycle as? LifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Reads back what onSaveInstanceState stored under the same key; a missing entry
            // leaves the provider null.
            facebookLoginProvider = savedInstanceState.getParcelable<Parcelable>("SAVED_LOGIN_PROVIDER") as LoginProvider?
        }
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        binding = DataBindingUtil.setContentView(this, R.layout.activity_landing_screen)

        // Runs before the settings-driven UI is built and receives the launch intent, the
        // presenter and this activity as the deeplink action target.
        landingScreenNotificationsHandler.init(intent, presenter, this, lifecycleReg)

        // Matching ignores case and accepts a substring, so a type of "Custom_Page" gives true; a
        // null settings chain gives false through the == true check.
        showCustomLandingScreen = presenter.appSettings?.landingPage?.type?.toLowerCase(
            Locale.ROOT)?.contains("custom") == true

        skipLandingScreen = presenter.appSettings?.landingPage?.type?.toLowerCase(Locale.ROOT)?.contains("none") == true

        // Skipping the landing screen is disabled
        skipLandingScreen = false

        // Texts and visibility must be set before listeners are attached and before onStart can
        // simulate a browse click.
        loadViewStyles()

        setOnClickListeners()

        // Tablets get the horizontal image and phones the vertical one, matching the orientation
        // lock set above.
        if (presenter.isBackgroundImage) {
            val backgroundIv = binding!!.backgroundLayout.backgroundIv
            if (App.isTablet) {
                ImageUtils.setImage(backgroundIv, presenter.background?.horizontalImage?.getUrlHorizontal(), false)
            } else {
                ImageUtils.setImage(backgroundIv, presenter.background?.verticalImage?.getUrlVertical(), false)
            }
        } else {
            binding?.landingRl?.setBackgroundColor(presenter.backgroundColor)
        }
    }

    /**
     * Rebuilds the texts so the new language's CMS strings are applied.
     */
    override fun onChangeLanguage(language: String) {
        super.onChangeLanguage(language)
        loadViewStyles()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate; a null provider is stored as null.
        outState.putParcelable("SAVED_LOGIN_PROVIDER", facebookLoginProvider as Parcelable?)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen, so a user who logs in elsewhere is sent on to the
        // splash screen here. Anonymous users stay on the landing screen.
        if (skipLandingScreen) {
            onClick(binding?.browseBt)
        } else if (presenter.isUserLoggedIn() && !presenter.isAnonymousUser()) {
            startActivity(Intent(this, SplashScreenActivity::class.java))
            finish()
        }
    }

    /**
     * Update the user interface texts based on the translations updated from the CMS.
     */
    private fun loadViewStyles() {
        // Every visibility check needs an explicit true, so null settings hide the login,
        // register, language and browse buttons. Browse is shown only when skip equals 1.
        val appSettings = presenter.appSettings

        binding?.signInText = presenter.loadString(getString(R.string.login_key))
        // The fa_facebook string and the login text are joined with one space; the Twitter label
        // below is built the same way.
        binding?.signInFacebookText = "${presenter.loadString(getString(R.string.fa_facebook))} ${presenter.loadString(getString(R.string.login_with_facebook_key))}"
        binding?.signInTwitterText = "${presenter.loadString(getString(R.string.fa_twitter))} ${presenter.loadString(getString(R.string.login_with_twitter_key))}"
        binding?.registerText = presenter.loadString(getString(R.string.register_key))
        binding?.changeLanguageText = presenter.loadString(getString(R.string.change_language_key))
        binding?.browseText = presenter.loadString(getString(R.string.browse_key))
        binding?.loginBt?.visibility = if (appSettings?.userConfigurations?.supportsLogin() == true) View.VISIBLE else View.GONE

        binding?.registerBt?.visibility = if (appSettings?.userConfigurations?.supportsRegistration() == true) View.VISIBLE else View.GONE

        binding?.languageBt?.visibility = if (appSettings?.isChangeLanguageOptionSupportedOnLandingScreen == true) View.VISIBLE else View.GONE

        binding?.browseBt?.visibility = if (appSettings?.userConfigurations?.authenticationScreens?.skip == 1) View.VISIBLE else View.GONE

        // Load the language list when the language option is shown on a non-custom landing page
        if (appSettings?.isChangeLanguageOptionSupportedOnLandingScreen == true && !showCustomLandingScreen) {
            // Languages are fetched only for guests or anonymous users; the result comes back
            // through onLanguages, onNoMoreLanguages or onError.
            if (!presenter.isUserLoggedIn() || presenter.isAnonymousUser()) {
                presenter.getAppLanguages()
            }
        }

        val landingScreenLogoImageView = binding?.landingScreenLogoImageView
        // The resized URL is delivered to the callback, which sets the image only if the logo view
        // exists.
        uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(
            landingScreenLogoImageView,
            presenter.appSettings?.logoImage?.url
        ) { url -> landingScreenLogoImageView?.let { ImageUtils.setImage(it, url, false) } }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context sends view inflation through ViewPump before the activity uses
        // it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onClick(view: View?) {
        handleItemClick(view?.id)
    }

    /**
     * A null id does nothing, and ids not listed in the when are ignored.
     */
    private fun handleItemClick(id: Int?) {

        id?.let{
            // True only for the login or register ids when OAuthEmptyActivity.presentOAuth()
            // allows it; login then opens OAuthEmptyActivity instead of LoginActivity.
            val supportOauth = (id == R.id.login_bt || id == R.id.register_bt) && OAuthEmptyActivity.presentOAuth()

            when (id) {
                R.id.language_bt -> LanguageListActivity.startActivity(this, javaClass)
                R.id.login_bt -> startActivity(if(supportOauth) Intent(this, OAuthEmptyActivity::class.java) else Intent(this, LoginActivity::class.java))

                R.id.register_bt -> startActivity(Intent(this, RegisterActivity::class.java))

                R.id.browse_bt -> {
                    // Passes any notification response held by the handler on to the splash
                    // screen, flags it to ignore login, then finishes so back does not return
                    // here.
                    val intent = SplashScreenActivity.createSplashscreenActivityIntent(this, landingScreenNotificationsHandler.notificationResponse)
                    intent.putExtra("ARG_IGNORE_LOGIN", true)
                    startActivity(intent)
                    finish()
                }
                R.id.sign_in_facebook_bt -> {
                    // Proceeds only if a Facebook token already exists. Clearing the Twitter
                    // provider makes a later device-removal retry use Facebook. Without a token
                    // the provider is cleared and nothing else happens.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        facebookLoginProvider = FacebookLoginProviderImpl.getInstance(AccessToken.getCurrentAccessToken()!!.token,
                            loginPresenter.appLanguage ?: "")
                        twitterLoginProvider = null
                        loginPresenter.login(facebookLoginProvider!!)
                    } else {
                        facebookLoginProvider = null
                    }
                }
                R.id.sign_in_twitter_bt -> {
                    // Uses the active Twitter session's token and secret; with no session or
                    // token, the Twitter provider is cleared and no login starts.
                    val twitterSession = TwitterCore.getInstance().sessionManager.activeSession as TwitterSession?
                    if (twitterSession?.authToken != null) {
                        twitterLoginProvider = TwitterLoginProviderImpl.getInstance(twitterSession.authToken.token,
                            twitterSession.authToken.secret,
                            presenter.appLanguage)
                        facebookLoginProvider = null
                        loginPresenter.login(twitterLoginProvider!!)
                    } else {
                        twitterLoginProvider = null
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook login request code is handed to the callback manager.
        // REMOVE_SESSION_REQUEST_CODE results come back from the device list opened in
        // onDeviceLimit.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode == REMOVE_SESSION_REQUEST_CODE) {
            //Try to login again
            val retryProvider = facebookLoginProvider ?: twitterLoginProvider
            // Facebook is preferred when both providers exist. A cancelled removal or no
            // remembered provider shows the failure toast instead of retrying.
            if (resultCode != Activity.RESULT_OK || retryProvider == null
            ) {
                Toast.makeText(
                    this,
                    presenter.loadString(getString(R.string.device_removal_fail_key)), Toast.LENGTH_SHORT).show()
            } else {
                loginPresenter.login(retryProvider)
            }
        }
    }

    private fun setOnClickListeners() {
        binding?.loginBt?.setOnClickListener(this)
        binding?.registerBt?.setOnClickListener(this)
        binding?.languageBt?.setOnClickListener(this)
        binding?.browseBt?.setOnClickListener(this)
        binding?.signInFacebookBt?.setOnClickListener(this)
        binding?.signInTwitterBt?.setOnClickListener(this)
    }

    override fun displayLoading(isLoading: Boolean) {
        // The progress bar is removed from layout rather than just hidden when loading ends.
        binding?.loadingPb?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Any reported error hides the language button and shows the error's description, or the
     * default text when there is none.
     */
    override fun onError(error: Error?) {
        binding?.languageBt?.visibility = View.GONE
        showToast(error.getDescriptionOrDefault())
    }

    override fun onLanguages(languages: List<LanguagesResponse.Language>?) {
        // Keeps the latest list as delivered, including null.
        this.availableLanguages = languages
    }

    override fun onNoMoreLanguages() {
        binding?.languageBt?.visibility = View.GONE
    }

    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {

    }

    override fun displayPasswordRecovered() {
        // Empty
    }


    override fun reloadAppSettings(onFinish: Runnable?) {
        // Empty
    }

    override fun displayLoadingSimple(isLoading: Boolean) {
    }

    override fun onPasswordReset(successResponse: SuccessResponse?) {
    }

    override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {
        // The temporary tokens let the device list act before the login has finished; its result
        // returns to onActivityResult under REMOVE_SESSION_REQUEST_CODE.
        val removeDevicesIntent = Intent(this, DeviceListActivity::class.java)
        removeDevicesIntent.putExtra("ARG_TEMPORARY_AUTH_TOKEN", temporaryAuthToken)
        removeDevicesIntent.putExtra("ARG_TEMPORARY_ACCOUNT_TOKEN", temporaryAccountToken)
        startActivityForResult(removeDevicesIntent, REMOVE_SESSION_REQUEST_CODE)
        Toast.makeText(
            this,
            presenter.loadString(getString(R.string.device_limit_key)), Toast.LENGTH_SHORT).show()
    }

    override fun openLoginActivity() {
        // Goes through the same routing as the login button, so the OAuth choice applies to this
        // path too.
        handleItemClick(R.id.login_bt)
    }

    override fun deeplinkToSplashScreenActivity() {
        // Same as pressing browse: opens the splash screen with the pending notification response
        // and finishes this activity.
        handleItemClick(R.id.browse_bt)
    }

    companion object {
        const val LANDING_TYPE_KEY = "LANDING_TYPE"
        /**
         * Compared against requestCode in onActivityResult to recognise the device list's result.
         */
        const val REMOVE_SESSION_REQUEST_CODE = 1
    }
}
