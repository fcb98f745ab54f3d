/*
 * Runs the sign-in screen and acts as the view for LoginPresenter. onCreate builds the form from
 * the presenter's authentication providers and app settings. Each login button builds a
 * LoginProvider (username/password, Facebook token or Twitter session) and hands it to
 * presenter.login. The presenter answers through the LoginView callbacks, which show errors, route
 * to device removal, password reset, subscription plans or profile selection, and set the activity
 * result. The last provider is kept in loginProvider and survives recreation through the
 * saved-state Bundle, so a login can be retried after a device is removed in DeviceListActivity.
 */
package uk.brinerix.template.mvp.login

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.internal.CallbackManagerImpl
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxbinding.widget.RxTextView
import com.squareup.picasso.Picasso
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterSession

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import rx.functions.Action1

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.databinding.ActivityLoginBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AuthenticationProvider
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.models.dto.UserConfigurations
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.register.RegisterActivity
import uk.brinerix.template.mvp.register.SelectSubscriptionPlansActivity
import uk.brinerix.template.mvp.settings.devicemanagement.DeviceListActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenPresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.ValidationUtils
import uk.brinerix.template.utils.login.FacebookLoginProviderImpl
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.utils.login.TwitterLoginProviderImpl
import uk.brinerix.template.utils.login.UsernamePasswordLoginProviderImpl
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

class LoginActivity : BaseActivity(), LoginView, View.OnClickListener, PopupUtils.ResetPasswordCallbacks {
    /**
     * Built on first access, which happens in onCreate when the providers are read; onDestroy
     * detaches it.
     */
    private val presenter by lazy { LoginPresenter(this, CrmRepositoryImpl()) }
    private val localConfigUtils = LocalConfigUtils
    private var progressDialog: LoadingProgressDialog? = null
    /**
     * The provider most recently passed to presenter.login. It is cleared on error or when a
     * social session is missing, written to the saved-state Bundle, and reused to repeat the login
     * once DeviceListActivity returns RESULT_OK.
     */
    private var loginProvider: LoginProvider? = null
    private var callbackManager: CallbackManager? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Makes displayLoginSuccessful act once per visible period: a second success callback returns
     * early until onResume resets the flag.
     */
    private var hasFinishedRegister = false
    /**
     * The chosen password-style provider, set directly when exactly one exists or later by the
     * spinner; onClick builds the request URL from it when it is non-null.
     */
    private var providerSelected: AuthenticationProvider? = null
    /**
     * Full auth URL used by onClick only when providerSelected is null.
     */
    private var url: String? = null
    private var grantType = ""
    private var popupWindow: PopupWindow? = null
    private var binding: ActivityLoginBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the provider from a previous instance so the device-removal retry in
        // onActivityResult still has something to resend.
        savedInstanceState?.let {
            loginProvider = it.getParcelable("SAVED_LOGIN_PROVIDER")
        }

        requestedOrientation = if (App.isTablet)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        hideCastIcon(true)
        if (localConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        // The local val lets onCreate use the views without null checks; the field copy serves the
        // other methods, which all go through binding?.
        val binding: ActivityLoginBinding = DataBindingUtil.setContentView(this, R.layout.activity_login)
        this.binding = binding
        setupActionBar(binding.toolbar)
        loadViewStyles()
        // Collects only providers whose authType is email_password or login_password, compared
        // ignoring case; social providers never reach the spinner.
        val authenticationProvidersTmp = ArrayList<AuthenticationProvider>()
        if (presenter.authenticationProviders.isNotEmpty()) {
            for (authenticationProvider: AuthenticationProvider? in presenter.authenticationProviders) {
                authenticationProvider?.let {
                    if (it.provider == "facebook") {
                        binding.loginFormContainer.loginFacebookBt.visibility = View.GONE
                    }
                    if (it.provider == "twitter") {
                        binding.loginFormContainer.loginTwitterBt.visibility = View.GONE
                    }
                    if (it.authType.equals("email_password", ignoreCase = true)
                        || it.authType.equals("login_password", ignoreCase = true)
                    ) {
                        authenticationProvidersTmp.add(it)
                    }
                    grantType = it.provider
                }
            }
            // With exactly one password provider no choice is offered. substring(1) drops the
            // endpoint's first character, so an endpoint "/token" is appended to the base URL as
            // "token".
            if (authenticationProvidersTmp.size == 1) {
                providerSelected = authenticationProvidersTmp[0]
                url = ApiUtils.getBaseUrl() + providerSelected?.authEndpoint?.substring(1)
            }
        }
        // Two or more password providers show the spinner. The listener recomputes
        // providerSelected and url on every selection, and a non-provider item sets
        // providerSelected to null. With none, neither field is set here.
        if (authenticationProvidersTmp.size > 1) {
            binding.loginFormContainer.providersSpinner.visibility = View.VISIBLE
            val adapter =
                    ArrayAdapter(
                            this, android.R.layout.simple_list_item_1, authenticationProvidersTmp
                    )
            binding.loginFormContainer.providersSpinner.adapter = adapter
            binding.loginFormContainer.providersSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val item = parent.getItemAtPosition(position)
                    providerSelected = if (item is AuthenticationProvider) item else null
                    url = ApiUtils.getBaseUrl() + providerSelected?.authEndpoint?.substring(1)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
        // Both fields share one observer that re-evaluates the whole form on each change.
        // RxTextView also emits the current text when subscribed, so the button and labels get
        // their initial state here.
        RxTextView
                .textChanges(binding.loginFormContainer.usernameTiet)
                .subscribe(getFormFieldsObserver())
        RxTextView
                .textChanges(binding.loginFormContainer.passwordTiet)
                .subscribe(getFormFieldsObserver())

        binding.loginFormContainer.loginBt.setOnClickListener(this)
        binding.loginFormContainer.loginFacebookBt.setOnClickListener(this)
        binding.loginFormContainer.loginTwitterBt.setOnClickListener(this)
        binding.loginFormContainer.forgotPasswordLabelTv.setOnClickListener(this)
        binding.loginFormContainer.noAccountLabelTv.setOnClickListener(this)

        binding.loginFormContainer.passwordTiet.transformationMethod = PasswordTransformationMethod()

        // The keyboard's Done action on the password field goes through the same onClick path as
        // tapping the login button.
        binding.loginFormContainer.passwordTiet.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.loginFormContainer.loginBt.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        // Tablets use the horizontal background image and phones the vertical one; when no
        // background image is configured, a flat colour is used instead.
        if (presenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(
                        binding.backgroundLayout.backgroundIv,
                        presenter.background?.horizontalImage?.urlHorizontal,
                        false
                )
            } else {
                ImageUtils.setImage(
                        binding.backgroundLayout.backgroundIv,
                        presenter.background?.verticalImage?.urlVertical,
                        false
                )
            }
        } else {
            binding.loginRl.setBackgroundColor(presenter.backgroundColor)
        }
    }

    override fun onResume() {
        super.onResume()
        hasFinishedRegister = false
        title = presenter.loadString(getString(R.string.login_key))
        setToolbarContentDescription(binding?.toolbar, getString(R.string.appium_sign_in_page_title), false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("SAVED_LOGIN_PROVIDER", loginProvider)
    }

    /**
     * Loads logos and all form labels. Each label is fetched from presenter.loadString, using the
     * resource string as the key. The progress dialog is also created here, so displayLoading does
     * nothing until this has run.
     */
    private fun loadViewStyles() {
        if (App.isTablet)
            // Only tablets fill the separate logoIv. The logo inside the form container is loaded
            // on every device.
            uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(
                    binding?.logoIv,
                    presenter.appSettings?.logoImage?.url
            ) { s ->
                Picasso.get().load(s).into(binding?.logoIv)
            }
        val imageLogo = binding?.loginFormContainer?.logoImage
        uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(
                imageLogo,
                presenter.appSettings?.logoImage?.url
        ) {
            Picasso.get().load(it).fit().into(imageLogo)
        }
        binding?.loginFormContainer?.loginText = presenter.loadString(getString(R.string.login_key))
        // The icon glyph string and the localised label are joined with three spaces to form a
        // single button caption.
        binding?.loginFormContainer?.loginWithFacebookText = getString(R.string.fa_facebook) + "   " + presenter.loadString(getString(R.string.login_with_facebook_key))
        binding?.loginFormContainer?.loginWithTwitterText = getString(R.string.fa_twitter) + "   " + presenter.loadString(getString(R.string.login_with_twitter_key))
        binding?.loginFormContainer?.enterYourCredentialsText = presenter.loadString(getString(R.string.enter_your_credentials_key))
        binding?.loginFormContainer?.usernameText = presenter.loadString(getString(R.string.username_key))
        binding?.loginFormContainer?.passwordText = presenter.loadString(getString(R.string.password_key))
        binding?.loginFormContainer?.forgotPasswordText = presenter.loadString(getString(R.string.forgot_password_key))
        binding?.loginFormContainer?.dontHaveAccountText = presenter.loadString(getString(R.string.dont_have_an_account_key))
        binding?.loginFormContainer?.usernameErrorText = presenter.loadString(getString(R.string.invalid_email_key))
        binding?.loginFormContainer?.passwordErrorText = presenter.loadString(getString(R.string.invalid_password_key))
        progressDialog = LoadingProgressDialog(this)
    }

    /**
     * Runs on every change to either field. The login button is enabled only when
     * ValidationUtils.isValid accepts the username with argument 9 and the password with argument
     * 2.
     */
    private fun getFormFieldsObserver(): Action1<CharSequence> {
        return Action1 {
            binding?.loginFormContainer?.loginBt?.isEnabled =
                    ValidationUtils.isValid(binding?.loginFormContainer?.usernameTiet, 9)
                            && ValidationUtils.isValid(binding?.loginFormContainer?.passwordTiet, 2)
            // Forgot-password stays visible unless the method is exactly NONE, so missing settings
            // (null) also show it. The register link needs supportsRegistration() to be true.
            binding?.loginFormContainer?.forgotPasswordLabelTv?.visibility = if (presenter.appSettings?.userConfigurations?.recoverPasswordMethodEnum != UserConfigurations.RecoverPasswordMethod.NONE) View.VISIBLE else View.GONE
            binding?.loginFormContainer?.noAccountLabelTv?.visibility = if (presenter.appSettings?.userConfigurations?.supportsRegistration() == true) View.VISIBLE else View.GONE
            // The username error appears only for non-empty invalid input. INVISIBLE rather than
            // GONE keeps its space, so the layout does not jump while typing.
            if ("${binding?.loginFormContainer?.usernameTiet?.text}".isNotEmpty() && !ValidationUtils.isValid(binding?.loginFormContainer?.usernameTiet, 9)) {
                binding?.loginFormContainer?.usernameError?.visibility = View.VISIBLE
            } else {
                binding?.loginFormContainer?.usernameError?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.login_bt                   -> {
                // A selected provider wins: its endpoint gives the URL, or an empty string if the
                // endpoint is null. Otherwise the url field is used, which stays null when no
                // password provider was found.
                val url = if (providerSelected != null)
                    (if (providerSelected?.authEndpoint != null) ApiUtils.getBaseUrl() + providerSelected?.authEndpoint?.substring(1) else "")
                else this.url
                val grantType = if (providerSelected?.provider != null) providerSelected?.provider else ""
                val provider = UsernamePasswordLoginProviderImpl.getInstance(
                        url,
                        grantType,
                        "${binding?.loginFormContainer?.usernameTiet?.text}".trim { it <= ' ' },
                        "${binding?.loginFormContainer?.passwordTiet?.text}",
                        presenter.appLanguage
                )
                loginProvider = provider
                presenter.login(provider)
            }
            // Login proceeds only if the Facebook SDK already holds a current access token.
            // Otherwise loginProvider is cleared and nothing else happens.
            R.id.login_facebook_bt          ->
                if (AccessToken.getCurrentAccessToken() != null) {
                    val provider = FacebookLoginProviderImpl.getInstance(AccessToken.getCurrentAccessToken()!!.token, presenter.appLanguage)
                    loginProvider = provider
                    presenter.login(provider)
                } else {
                    loginProvider = null
                }
            R.id.login_twitter_bt           ->
                if (TwitterCore.getInstance().sessionManager.activeSession != null) {
                    val authToken = (TwitterCore.getInstance().sessionManager.activeSession as TwitterSession).authToken
                    val provider = TwitterLoginProviderImpl.getInstance(authToken.token, authToken.secret, presenter.appLanguage)
                    loginProvider = provider
                    presenter.login(provider)
                } else {
                    loginProvider = null
                }
            // Registration replaces this screen instead of stacking on top of it.
            R.id.no_account_label_tv        -> {
                startActivity(Intent(this, RegisterActivity::class.java))
                finish()
            }
            R.id.forgot_password_label_tv   -> {
                // INTERNAL recovery shows the in-app forgot-password form; any other method shows
                // a recovery message popup.
                if (presenter.appSettings?.userConfigurations?.recoverPasswordMethodEnum == UserConfigurations.RecoverPasswordMethod.INTERNAL) {
                    PopupUtils.showForgotPasswordAlert(this, presenter)
                } else {
                    PopupUtils.showPopupRecoveryPasswordMessage(this, presenter)
                }
            }
        }
    }

    /**
     * Does nothing before loadViewStyles creates the dialog or while the activity is finishing, so
     * the dialog is never shown on a closing window.
     */
    override fun displayLoading(isLoading: Boolean) {
        if (progressDialog == null)
            return
        if (!isFinishing) {
            if (isLoading)
                progressDialog?.show()
            else
                progressDialog?.hide()
        }
    }

    override fun displayLoadingSimple(isLoading: Boolean) {
        binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * When there is no connection, the no-internet text replaces the server description. Clearing
     * loginProvider stops a later device-removal result from resending a failed login.
     */
    override fun onError(error: Error?) {
        var errorMsg = error.getDescriptionOrDefault()
        if (!AppUtils.hasInternet()) {
            errorMsg = presenter.loadString(getString(R.string.no_internet))
        }
        displayLoading(false)
        loginProvider = null
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * An open popup (biometric or password reset) is dismissed first. Only a second back press
     * cancels the screen with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        val popupWindow = popupWindow
        if (popupWindow != null && popupWindow.isShowing)
            popupWindow.dismiss()
        else {
            setResult(Activity.RESULT_CANCELED)
            super.onBackPressed()
        }
    }

    /**
     * Sets the autoplay-entitlement flag and RESULT_OK. When multiple profiles are supported, it
     * also logs analytics and opens profile selection with a required-selection flag. The success
     * toast is posted one second later in lifecycleScope, so it is tied to this activity's
     * lifecycle.
     */
    private fun startLoginSuccess() {
        SharedPreferencesUtils.setValidateAutoplayEntitlements(true)
        setResult(Activity.RESULT_OK)
        val supportsMultipleProfiles = presenter
                .appSettings?.userConfigurations?.supportsMultipleProfiles() == true
        if (supportsMultipleProfiles) {
            sendLoginAnalytics()
            val intent = Intent(this, SelectProfileActivity::class.java)
            intent.putExtra("ARG_REQUIRE_SELECTION", true)
            startActivity(intent)
            finish()
        }
        lifecycleScope.launch {
            delay(1000)
            Toast.makeText(
                    this@LoginActivity,
                    presenter.loadString(getString(R.string.login_successful_key)),
                    Toast.LENGTH_SHORT
            ).show()
        }
        if (!isFinishing)
            finish()
    }

    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {
        if (hasFinishedRegister)
            return
        hasFinishedRegister = true

        // The base class's biometric step returns its popup, which is stored so back and other
        // callbacks can dismiss it. The lambda runs after biometrics and chooses what comes next.
        popupWindow = super.startBiometricAuth {
            // Subscription plans open only when the startup-subscriptions feature is on, plans are
            // available, the user has no active subscription and the plans screen is not already
            // invoked. Otherwise the login completes directly.
            if (presenter.userConfigurationsProfileFeatures?.isShowSubscriptionsStartup == true
                    && presenter.hasAvailableSubscriptions() && !hasSubscriptionActive) {
                if (!SelectSubscriptionPlansActivity.isInvoked) {
                    setResult(Activity.RESULT_OK)
                    SelectSubscriptionPlansActivity.startActivityForResult(this, true)
                }
            } else {
                startLoginSuccess()
            }
        }
    }

    /**
     * Logs a "login" event with method "mail". The presenter adds account and profile tokens to
     * the Bundle before it is sent.
     */
    private fun sendLoginAnalytics() {
        val params = Bundle()
        params.putString("method", "mail")
        presenter.addAccountProfileTokens(params)
        mFirebaseAnalytics?.logEvent("login", params)
    }

    override fun displayPasswordRecovered() {
        displayLoading(false)
        // The reset popup is kept so onBackPressed and onPasswordReset can dismiss it.
        popupWindow = PopupUtils.displayResetPasswordPopup(this, presenter, this)
    }

    /**
     * The temporary tokens let DeviceListActivity act before a full session exists. Its result
     * returns under REMOVE_SESSION_REQUEST_CODE.
     */
    override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {
        val intent = Intent(this, DeviceListActivity::class.java)
        intent.putExtra("ARG_TEMPORARY_AUTH_TOKEN", temporaryAuthToken)
        intent.putExtra("ARG_TEMPORARY_ACCOUNT_TOKEN", temporaryAccountToken)
        startActivityForResult(intent, REMOVE_SESSION_REQUEST_CODE)
        Toast.makeText(
                this,
                presenter.loadString(getString(R.string.device_limit_key)),
                Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Logs the login, then reloads remote configuration through the splash presenter, which
     * receives onFinish.
     */
    override fun reloadAppSettings(onFinish: Runnable?) {
        sendLoginAnalytics()
        SplashScreenPresenter(this).loadConfigs(onFinish)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Facebook login results are forwarded to callbackManager when one exists.
            requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() -> {
                callbackManager?.onActivityResult(requestCode, resultCode, data)
            }
            // After a device is removed, the stored provider is sent again. A failed removal, or
            // no stored provider, shows the removal-failure toast instead.
            requestCode == REMOVE_SESSION_REQUEST_CODE                                          -> {
                val provider = loginProvider
                if (resultCode == Activity.RESULT_OK && provider != null) {
                    presenter.login(provider)
                } else {
                    Toast.makeText(
                            this,
                            presenter.loadString(getString(R.string.device_removal_fail_key)),
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // A result with request code 9102 and RESULT_OK completes the flow through
            // startLoginSuccess.
            requestCode == 9102      && resultCode == Activity.RESULT_OK -> {
                startLoginSuccess()
            }
        }
        // Runs for every result, including unmatched ones, so the loading dialog is always hidden
        // on return.
        displayLoading(false)
    }

    /**
     * Called from the reset popup. It switches on the popup's own loading indicator through the
     * applier, then asks the presenter to reset with the token and new password.
     */
    override fun submitPasswordReset(
            displayLoading: ListUtils.Applier<Boolean>?,
            resetToken: String,
            newPassword: String
    ) {
        displayLoading?.apply(true)
        presenter.resetPassword(resetToken, newPassword)
    }

    override fun onPasswordReset(successResponse: SuccessResponse?) {
        var toastString: String? = presenter.loadString(getString(R.string.success))
        // A non-empty server description replaces the generic success text; null or empty keeps
        // "success".
        if (!successResponse?.description.isNullOrEmpty())
            toastString = successResponse?.description
        displayLoading(false)
        Toast.makeText(
                this@LoginActivity,
                toastString,
                Toast.LENGTH_LONG
        ).show()
        popupWindow?.dismiss()
    }

    /**
     * The dialog is dismissed and released only if it is showing, and the presenter is detached so
     * it stops calling back into this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.let {
            if (it.isShowing()) {
                it.dismiss()
                progressDialog = null
            }
        }
        presenter.detach()
    }

    companion object {
        /**
         * Request code used for DeviceListActivity and matched in onActivityResult.
         */
        const val REMOVE_SESSION_REQUEST_CODE = 1

        /**
         * Data-binding adapter for the forgot-password label. The span covers the whole text, so
         * an empty string gives a zero-length span. LinkMovementMethod is what lets ClickableSpan
         * receive taps, and the transparent highlight hides the tap tint. performClick reaches the
         * activity's onClick, which is registered on this label.
         */
        @JvmStatic
        @BindingAdapter("setForgotPasswordText")
        fun setForgotPasswordText(textView: TextView, forgotPasswordText: String) {
            val forgotPasswordLink = SpannableString(forgotPasswordText)
            // forwards taps on the link text to the view's own click listener
            val forgotPasswordClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    textView.performClick()
                }
            }
            forgotPasswordLink.setSpan(
                    forgotPasswordClickableSpan, 0, forgotPasswordText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textView.highlightColor = Color.TRANSPARENT
            textView.linksClickable = true
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.text = forgotPasswordLink
        }

        /**
         * Same pattern for the register label: a tap anywhere in the text triggers its click
         * listener, which onClick handles by opening RegisterActivity.
         */
        @JvmStatic
        @BindingAdapter("setDontHaveAccountText")
        fun setDontHaveAccountText(textView: TextView, dontHaveAccountText: String) {
            val dontHaveAccountLink = SpannableString(dontHaveAccountText)
            // forwards taps on the link text to the view's own click listener
            val dontHaveAccountClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    textView.performClick()
                }
            }
            dontHaveAccountLink.setSpan(
                    dontHaveAccountClickableSpan, 0, dontHaveAccountText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textView.highlightColor = Color.TRANSPARENT
            textView.linksClickable = true
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.text = dontHaveAccountLink
        }
    }
}
