/*
 * Runs the landing screen: it shows buttons built from app settings as a carousel or a
 * three-column grid and sends each tap to explore, sign-in, sign-up, Facebook login, about or
 * language flows. onCreate reads the layout type from the intent, binds the layout and calls
 * loadViewStyles, which fetches the buttons, loads the logo and sizes the recycler items. onStart
 * either skips the screen straight into the splash flow or reloads the styles when the app
 * language has changed. Two presenters share this activity as their view: the landing presenter
 * supplies settings, strings and buttons, and the login presenter runs social login. A
 * device-limit reply from login opens the device list with request code 1, and its result retries
 * the login with the Facebook provider, which is kept in the saved state.
 */
package uk.brinerix.template.mvp.landingscreen.layouts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Locale

import kotlin.math.roundToInt

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.DynamicLandingRecyclerAdapter
import uk.brinerix.template.databinding.ActivityDynamicLandingScreenBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.removeOnCondition
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LandingPage
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.landingscreen.BaseLandingScreenNotificationsHandler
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
import uk.brinerix.template.utils.login.FacebookLoginProviderImpl
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils

/**
 * Acts as the view for both presenters, as the button click listener and as the target of deeplink
 * actions; both presenters are created lazily with this activity as their view and are detached in
 * onDestroy.
 */
class DynamicLandingScreenActivity : AppCompatActivity(),
        LandingScreenView,
        LoginView,
        OnLandingButtonClickListener,
        LandingScreenNotificationDeeplinkActions {

    companion object {
        /**
         * Intent extra that selects the layout; when it is absent, onCreate falls back to the
         * horizontal carousel.
         */
        const val LANDING_TYPE_KEY = "LANDING_TYPE"

        private const val HORIZONTAL_CAROUSEL = "horizontal_carousel"
    }

    /**
     * Null until setContentView in onCreate, so every view access goes through safe calls.
     */
    private var binding: ActivityDynamicLandingScreenBinding? = null
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Set when a Facebook login starts and written to the saved state, so a device-list result
     * that arrives after the activity is recreated can still retry the login.
     */
    private var facebookLoginProvider: LoginProvider? = null
    /**
     * Mutable so that onNoMoreLanguages can drop the languages entry in place; it is replaced on
     * each loadViewStyles.
     */
    private var availableButtons: MutableList<LandingPage.Button>? = null
    private var availableLanguages: List<LanguagesResponse.Language>? = null

    private val landingPresenter by lazy { LandingScreenPresenter(this, CmsRepositoryImpl()) }
    private val loginPresenter by lazy { LoginPresenter(this, CrmRepositoryImpl()) }
    private val landingScreenNotificationsHandler: LandingScreenNotificationsHandler by lazy {
        BaseLandingScreenNotificationsHandler.createBaseLandingScreenNotificationsHandler()
    }
    /**
     * Language in effect at the last style load; onStart compares it with the presenter's value to
     * decide whether to rebuild the UI.
     */
    private var appLanguage: String? = null

    private var layoutType: String? = null

    /**
     * Null when the lifecycle is not a LifecycleRegistry; it is passed to the notifications
     * handler as is.
     */
    private val lifecycleReg
        get() = lifecycle as? LifecycleRegistry

    private val rootView
        get() = binding?.root as? ViewGroup

    /**
     * Case-insensitive, so "Horizontal_Carousel" also counts as the carousel layout.
     */
    private val isLayoutHorizontal
        get() = layoutType.equals(HORIZONTAL_CAROUSEL, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the provider that onSaveInstanceState wrote under the same key.
        if (savedInstanceState != null) {
            facebookLoginProvider = savedInstanceState.getParcelable("SAVED_LOGIN_PROVIDER")
        }

        // Tablets are locked to sensor landscape and phones to sensor portrait, and the item
        // sizing below assumes this split.
        requestedOrientation =
                if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        layoutType = intent.getStringExtra(LANDING_TYPE_KEY)?: HORIZONTAL_CAROUSEL
        binding = DataBindingUtil.setContentView(
                this,
                R.layout.activity_dynamic_landing_screen
        )
        // The logo is shown only in the carousel layout, matching setupLogoImage, which loads it
        // only then.
        binding?.logoIv?.setVisible(layoutType.equals(HORIZONTAL_CAROUSEL, true))
        appLanguage = loginPresenter.appLanguage
        // The handler receives the launching intent here; its notificationResponse is later
        // forwarded to every splash screen intent this activity starts.
        landingScreenNotificationsHandler.init(intent, landingPresenter, this, lifecycleReg)

        // Must run after the binding is set, because it writes into the logo and recycler views.
        loadViewStyles()

        val root = rootView
        val backgroundIv = binding?.backgroundLayout?.backgroundIv
        // The background is applied only when both the root and the background image exist.
        if (root != null && backgroundIv != null) {
            AppUtils.setBackground(root, backgroundIv,
                    landingPresenter, App.currentMenuOption)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("SAVED_LOGIN_PROVIDER", facebookLoginProvider)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onStart() {
        super.onStart()

        // Matches any landing type containing "none" in any case, for example "None" or
        // "landing_none".
        val isNoneLandingType = landingPresenter.appSettings?.landingPage != null &&
                landingPresenter.appSettings?.landingPage
                        ?.type?.toLowerCase(Locale.ROOT)
                        ?.contains("none") == true

        if (isNoneLandingType) {

            val explorerLabel = if (loginPresenter.appSettings?.landingPage?.isDynamicLandingScreen == true) {
                getString(R.string.appium_landing_b_explore)
            } else {
                getString(R.string.appium_landing_a_explore)
            }
            // Builds an explore button so that the shared click path opens the splash screen with
            // login skipped and closes this screen.
            onItemClicked(LandingPage.Button("explore", null, null, explorerLabel))
        } else {
            // Logged-in users who are not anonymous never see the landing screen; finish removes
            // it from the back stack.
            if (landingPresenter.isUserLoggedIn() && !landingPresenter.isAnonymousUser()) {
                startActivity(SplashScreenActivity.createSplashscreenActivityIntent(this,
                        landingScreenNotificationsHandler.notificationResponse))
                finish()
            }
        }
        // Uses an identity comparison, so a String returned by the presenter that is a different
        // instance from the stored one triggers a reload of the buttons, logo and recycler.
        if (appLanguage !== loginPresenter.appLanguage) {
            appLanguage = loginPresenter.appLanguage
            loadViewStyles()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches both presenters so they stop calling back into a destroyed view.
        loginPresenter.detach()
        landingPresenter.detach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results carrying the Facebook SDK login request code are passed to the callback manager
        // when one exists.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode == 1) {
            // Request code 1 comes from onDeviceLimit; on RESULT_OK with a stored provider the
            // login is retried, and any other outcome shows the device-removal failure text loaded
            // by the presenter.
            val socialLoginProvider = facebookLoginProvider
            if (resultCode == Activity.RESULT_OK && socialLoginProvider != null) {
                loginPresenter.login(socialLoginProvider)
            } else {
                Toast.makeText(this,
                        landingPresenter.loadString(getString(R.string.device_removal_fail_key)),
                        Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }

    //////////////////////////////////////////// UI ///////////////////////////////////////////////

    private fun setupAvailableButtons() {
         availableButtons = landingPresenter.getButtons(this)
    }

    private fun setupLogoImage() {
        if (layoutType.equals(HORIZONTAL_CAROUSEL, true)) {
            // Computes a resized URL for the logo view's size and loads it with Picasso, showing
            // the banner placeholder until it arrives.
            ImageUtils.getResizeImageUrl(binding?.logoIv, landingPresenter.appSettings?.logoImage?.url) {
                Picasso.get()
                        .load(it)
                        .placeholder(R.drawable.placeholder_banner)
                        .into(binding?.logoIv)
            }
        }
    }

    /**
     * Example on a 1080 px phone: the width is 540, the height 540 − 200 = 340, and the width is
     * then replaced by 1080 − 300 = 780. In the grid layout the doubled margin comes off first, so
     * on a phone it lowers only the height. On a 1920 px tablet the carousel uses 320 × 320, and
     * the grid uses 320 minus twice the margin for the width with a fixed height of -2.0f.
     */
    private fun evaluateButtonsRecyclerViewItemSize(onSizeEvaluated: (width: Float, height: Float) -> Unit) {

        DimensionUtils.getScreenDimensions { screenWidth, _ ->
            var itemWidth = screenWidth.toFloat() / (
                    if(App.isTablet) {
                        6
                    }else {
                        2
                    })
            // Only the grid layout subtracts margins on both sides of each item.
            if (!isLayoutHorizontal) {
                itemWidth -= (resources.getDimensionPixelSize(R.dimen.landing_button_margin) * 2).toFloat()
            }
            var itemHeight = itemWidth
            if(!App.isTablet){
                itemHeight -= 200
                itemWidth = (screenWidth - 300).toFloat()
            } else {
                if (layoutType.equals(HORIZONTAL_CAROUSEL, true)){
                    itemHeight = itemWidth
                }else {
                    itemHeight = -2.0f
                }
            }
            onSizeEvaluated.invoke(itemWidth, itemHeight)
        }
    }

    private fun setupButtonsRecyclerView() {

        evaluateButtonsRecyclerViewItemSize { width, height ->

            val recyclerView = binding?.landingButtonsRecycler

            // The fading edge follows the scroll axis: horizontal on tablets and vertical on
            // phones.
            if(App.isTablet){
                recyclerView?.setHorizontalFadingEdgeEnabled(true)
            }else {
                recyclerView?.setVerticalFadingEdgeEnabled(true)
            }

            // The carousel scrolls horizontally on tablets and vertically on phones; every other
            // layout type gets a three-column grid.
            recyclerView?.layoutManager = if (isLayoutHorizontal) {
                LinearLayoutManager(
                        this,
                        if (App.isTablet) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL,
                        false)
            } else {
                GridLayoutManager(this, 3)
            }
            recyclerView?.setHasFixedSize(true)
            // The flag is true only for the carousel on a tablet; the sizes are rounded to whole
            // pixels.
            recyclerView?.adapter = DynamicLandingRecyclerAdapter(
                    availableButtons,
                    this,
                    isLayoutHorizontal && App.isTablet,
                    width.roundToInt(),
                    height.roundToInt())
        }
    }

    /**
     * The buttons must be fetched before the recycler is set up, because the adapter is built from
     * availableButtons.
     */
    private fun loadViewStyles() {
        setupAvailableButtons()
        setupLogoImage()
        setupButtonsRecyclerView()
    }

    /////////////////////////////////////////////// BUTTON CLICKS ///////////////////////////////////////////////

    override fun onLanguages(languages: List<LanguagesResponse.Language>?) {
        // Stores the list before showing the popup, which reads it.
        availableLanguages = languages
        showLanguagePopup()
    }

    override fun onNoMoreLanguages() {
        // Removes every button whose action is "languages" from the current list.
        availableButtons?.removeOnCondition { it.action == "languages" }
    }

    // LandingScreenView, LoginView
    override fun displayLoadingSimple(isLoading: Boolean) {
    }

    override fun displayLoading(isLoading: Boolean) {
        binding?.loadingPb?.setVisible(isLoading)
    }

    override fun reloadAppSettings(onFinish: Runnable?) {
    }

    /**
     * Any error is shown and removes the languages button.
     */
    override fun onError(error: Error?) {
        onNoMoreLanguages()
        showToast(error.getDescriptionOrDefault())
    }

    /**
     * Starts the device list with the temporary tokens and request code 1, which onActivityResult
     * matches, and tells the user that the device limit was reached.
     */
    override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {
        val deviceListIntent = Intent(this, DeviceListActivity::class.java)
        deviceListIntent.putExtra("ARG_TEMPORARY_AUTH_TOKEN", temporaryAuthToken)
        deviceListIntent.putExtra("ARG_TEMPORARY_ACCOUNT_TOKEN", temporaryAccountToken)
        startActivityForResult(deviceListIntent, 1)

        Toast.makeText(this,
                landingPresenter.loadString(getString(R.string.device_limit_key)),
                Toast.LENGTH_SHORT)
                .show()
    }

    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {
    }

    override fun displayPasswordRecovered() {
    }

    override fun openLoginActivity() {
        handleItemClick("sign_in")
    }

    /**
     * Passes only the button's action string to handleItemClick, so a null button is handled like
     * an unknown action.
     */
    override fun onItemClicked(button: LandingPage.Button?) {
        handleItemClick(button?.action)
        }

    /**
     * Routes by action string; a null or unrecognised action does nothing.
     */
    private fun handleItemClick(type: String?) {

        // When true, sign-in and sign-up open OAuthEmptyActivity instead of their own screens.
        val presentOAuth = OAuthEmptyActivity.presentOAuth()

        fun getDirectIntent(cls: Class<*>) =
            if (presentOAuth) Intent(this, OAuthEmptyActivity::class.java)
            else Intent(this, cls)

        when (type) {
            "explore" -> {
                // ARG_IGNORE_LOGIN lets the splash screen continue without a login; finish keeps
                // the user from returning here.
                val intent = SplashScreenActivity.createSplashscreenActivityIntent(this, landingScreenNotificationsHandler.notificationResponse)
                intent.putExtra("ARG_IGNORE_LOGIN", true)
                startActivity(intent)
                finish()
            }
            "sign_in" -> startActivity(getDirectIntent(LoginActivity::class.java))
            "facebook" -> {
                // Logs in only when the SDK already holds a token; the provider is stored so a
                // device-limit retry can reuse it, and with no token it is cleared and nothing
                // else happens.
                if (AccessToken.getCurrentAccessToken() != null) {

                    FacebookLoginProviderImpl.getInstance(
                            AccessToken.getCurrentAccessToken()!!.token,
                            loginPresenter.appLanguage
                    )
                            .let {
                                facebookLoginProvider = it
                                loginPresenter.login(it)
                            }
                } else {
                    facebookLoginProvider = null
                }
            }
            "about" -> startActivity(Intent(this, AboutActivity::class.java))
            "sign_up" -> {
                startActivity(getDirectIntent(RegisterActivity::class.java))
            }
            "languages" -> LanguageListActivity.startActivity(this, javaClass)
        }
    }

    /**
     * Drops languages that have no name, so a tapped index maps straight back to namedLanguages;
     * picking one saves its code and restarts through the splash screen.
     */
    private fun showLanguagePopup() {
        val namedLanguages = availableLanguages?.filter { it.name != null } ?: emptyList()
        val items = namedLanguages.mapNotNull { it.name }
        val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.ThemedAlertDialog)
        builder.setTitle(landingPresenter.loadString(
                getString(R.string.selected_language_key)) + " "
                + landingPresenter.appLanguageAsReadableName)

        // The item index is valid for namedLanguages because items was mapped from that list in
        // the same order.
        builder.setItems(items.toTypedArray<CharSequence>()) { _, item ->
            val code = namedLanguages[item].code
            landingPresenter.setAppLocalLanguage(code)
            startActivity(SplashScreenActivity.createSplashscreenActivityIntent(this, landingScreenNotificationsHandler.notificationResponse))
            finish()
        }
        builder.show()
    }

    // LoginView
    override fun onPasswordReset(successResponse: SuccessResponse?) = Unit

    // LandingScreenNotificationDeeplinkActions
    override fun deeplinkToSplashScreenActivity() {
        // simulates an explore click
        handleItemClick("explore")
    }

}
