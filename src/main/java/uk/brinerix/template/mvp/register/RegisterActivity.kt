/*
 * Runs the sign-up screen: it builds the form from localized strings, watches the name, username
 * and password fields, and enables the register button only when the form passes its checks. A tap
 * on register validates the password and hands the trimmed values to RegisterPresenter, which
 * reports back through the RegisterView callbacks for loading, errors, registration, login and the
 * terms text. After login, control passes through biometric auth and optional subscription
 * selection to finishRegistration, which sets RESULT_OK and closes the screen or opens profile
 * selection. A data-binding adapter in the companion object turns the agreement sentence into
 * tappable terms and privacy links.
 */
package uk.brinerix.template.mvp.register

import android.app.Activity
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxbinding.widget.RxTextView
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent

import io.reactivex.disposables.Disposable

import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityRegisterBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.appiumAccessibilityIDs.FormFieldsAccessibilityIDs
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenPresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.LocaleUtils
import uk.brinerix.template.utils.StringUtils
import uk.brinerix.template.utils.ValidationUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

class RegisterActivity : BaseActivity(), RegisterView, OnClickListener, OnDateSetListener, OnCheckedChangeListener {

    /**
     * Null until setContentView in onCreate; every later method reads the views through it, so
     * none of them may run before onCreate.
     */
    private var binding: ActivityRegisterBinding? = null

    /**
     * Built on first use, passing this activity as the view, so the presenter exists only once
     * something touches it; onDestroy detaches it.
     */
    private val presenter: RegisterPresenter by lazy {
        RegisterPresenter(this, CrmRepositoryImpl())
    }

    /**
     * Disposed in onDestroy only when it has been assigned and is not already disposed.
     */
    private var disposable: Disposable? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Created in loadViewStyles, so displayLoading calls before that point do nothing because of
     * the safe calls.
     */
    private var progressDialog: LoadingProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to sensor landscape and phones to sensor portrait; the same
        // App.isTablet flag later picks the horizontal or vertical background image.
        requestedOrientation = if (App.isTablet)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        // The binding must exist before the toolbar, styles and listeners below are set, since
        // they all dereference it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_register)

        setupActionBar(binding!!.toolbar)
        loadViewStyles()
        hideCastIcon(true)

        // The three textChanges streams emit the current text when subscribed and then on every
        // edit, and each emission re-runs the register-button check.
        RxTextView.textChanges(binding!!.registerFormContainer.fieldsContainer.nameTiet)
                .subscribe(getFormFieldsObserver())

        RxTextView.textChanges(binding!!.registerFormContainer.fieldsContainer.usernameTiet)
                .subscribe(getFormFieldsObserver())
        RxTextView.textChanges(binding!!.registerFormContainer.fieldsContainer.passwordTiet)
                .subscribe(getFormFieldsObserver())
        // skip(1) drops the emission made at subscription time, so the name and email errors only
        // appear after the user has actually edited the field.
        RxTextView.textChangeEvents(binding!!.registerFormContainer.fieldsContainer.nameTiet)
                .skip(1)
                .subscribe(getUserNameErrorObserver())
        RxTextView.textChangeEvents(binding!!.registerFormContainer.fieldsContainer.usernameTiet)
                .skip(1)
                .subscribe(getEmailErrorObserver())

        binding!!.registerFormContainer.registerBt.setOnClickListener(this)
        binding!!.registerFormContainer.fieldsContainer.birthDate.setOnClickListener(this)
        binding!!.registerFormContainer.termsConditionsPrivacyPolicyCheckbox.setOnCheckedChangeListener(this)

        // The presenter decides between an image background and a plain colour; with an image,
        // tablets load the horizontal URL and phones the vertical one, without cropping flags set.
        if (presenter.isBackgroundImage) {
            ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    (if (App.isTablet)
                        presenter.getBackground()?.horizontalImage?.urlHorizontal
                    else presenter.getBackground()?.verticalImage?.urlVertical),
                    false)

        } else {
            binding!!.registerRl.setBackgroundColor(presenter.backgroundColor)
        }

        // Both containers are told they are in register mode, which the layout bindings read to
        // show the register-only fields.
        binding!!.registerFormContainer.fieldsContainer.setIsRegister(true)
        binding!!.registerFormContainer.setIsRegister(true)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, not just once, so the terms content is refreshed whenever the
        // screen comes back to the foreground.
        presenter.fetchTermsAndConditionsContent()
        setTitle(presenter.loadString(getString(R.string.register_key)))
        setToolbarContentDescription(binding?.toolbar, getString(R.string.appium_sign_up_page_title), false)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }

        // Disposal comes first, then the presenter is detached, so no further view callbacks reach
        // the destroyed activity through it.
        presenter.detach()
    }

    /**
     * Fills every label, hint and error text through presenter.loadString, wires accessibility IDs
     * and the country list, creates the loading dialog, and finally installs the keyboard-hiding
     * touch listeners over the whole view tree.
     */
    private fun loadViewStyles() {
        if (App.isTablet) {
            binding?.logoIv?.run {
                (presenter.appSettings?.logoImage?.url.takeIf { it?.isNotEmpty() == true } ?: "not empty")?.let { logoUrl ->
                    uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(this, logoUrl, LogoImageCallback(this))
                }
            }
        }

        binding?.registerFormContainer?.apply {
            setRegisterText(presenter.loadString(getString(R.string.register_screen_enter_credentials)))
            this.fieldsContainer?.apply {
                setUsernameText(presenter.loadString(getString(R.string.username_key)))
                setPasswordText(presenter.loadString(getString(R.string.password_key)))
                setNameText(presenter.loadString(getString(R.string.name_key)))
                setAddressText(presenter.loadString(getString(R.string.address_key)))
            }
            setTermsConditionsText(presenter.loadString(resources.getString(R.string.settings_terms_and_conditions)))
            setPrivacyPolicyText(presenter.loadString(resources.getString(R.string.settings_privacy)))
            setAgreeTermsText(presenter.loadString(getString(R.string.agree_t_c_key)))
            setRegisterButtonText(presenter.loadString(getString(R.string.sign_up_key)))
        }

        binding?.registerFormContainer?.fieldsContainer.apply {
            this?.setMaleText(presenter.loadString(getString(R.string.male_key)))
            this?.setFemaleText(presenter.loadString(getString(R.string.female_key)))
            this?.setBirthDateText(presenter.loadString(getString(R.string.birth_date_key)))
            this?.setUserEmailErrorText(presenter.loadString(getString(R.string.invalid_email_key)))
            this?.setNameErrorText(presenter.loadString(getString(R.string.invalid_name_empty)))
            this?.setPasswordErrorText(presenter.loadString(getString(R.string.invalid_password_key)))

            this?.setAccessibilityIDs(FormFieldsAccessibilityIDs.createRegisterActivityAccessibilityIDs(this@RegisterActivity))
            // Setting PasswordTransformationMethod in code masks the password field no matter what
            // the layout declares.
            this?.passwordTiet?.transformationMethod = PasswordTransformationMethod()
        }

        binding?.registerFormContainer?.setClientWebsite(StringUtils.createHrefFromString(LocalConfigUtils.getRegistrationUrl()))

        // The country list is built for the presenter's app language, with the localized country
        // label passed alongside it.
        val adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                LocaleUtils.getCountries(presenter.appLanguage,
                        presenter.loadString(getString(R.string.country_key))))
        binding?.registerFormContainer?.fieldsContainer?.countrySpinner?.adapter = adapter

        progressDialog = LoadingProgressDialog(this)

        // Runs last so the listener walk covers the full view tree after all the text has been
        // set.
        setTouchToCloseKeyboardListener(binding?.root)
    }

    /**
     * Walks the view tree depth-first, giving each view a touch listener that hides the keyboard.
     * Text inputs and the register button are left out so their own touch handling is not
     * disturbed.
     */
    private fun setTouchToCloseKeyboardListener(rootView: View?) {
        if (rootView != null
                && rootView !is TextInputLayout
                && rootView !is TextInputEditText
                && rootView.id != binding?.registerFormContainer?.registerBt?.id
        ) {
            rootView.setOnTouchListener { v, event ->
                val lastEventTimestamp: Long? = v.getTag(uk.brinerix.template.R.id.last_touch_event_timestamp) as? Long
                // Timestamps are kept in whole seconds and stored on the view as a tag, so each
                // view tracks its own last handled touch.
                val currentTimestamp = System.currentTimeMillis() / 1000
                // Execute our code only if 1000 seconds have passed since last recorded event.
                if (currentTimestamp - (lastEventTimestamp ?: currentTimestamp) > 1000) {
                    v.setTag(uk.brinerix.template.R.id.last_touch_event_timestamp, currentTimestamp)
                    v.performClick()
                    hideKeyboard()
                }
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs afterwards.
                false
            }
        }

        // The recursion runs even when the current view was skipped above, so children of a
        // TextInputLayout are still visited; the TextInputEditText itself is excluded by its own
        // type check.
        if (rootView is ViewGroup) {
            for (i in 0 until rootView.childCount) {
                val innerView: View = rootView.getChildAt(i)
                setTouchToCloseKeyboardListener(innerView)
            }
        }
    }

    /**
     * Needs a focused view for its window token; with nothing focused the keyboard is left as it
     * is.
     */
    fun hideKeyboard() {
        val view = currentFocus
        val methodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (view != null && methodManager != null) {
            methodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun getFormFieldsObserver(): (CharSequence) -> Unit = {
        checkIfCanEnableRegisterButton()
    }

    private fun getUserNameErrorObserver(): (TextViewTextChangeEvent) -> Unit = { event ->
        handleUserNameError(event)
    }

    private fun getEmailErrorObserver(): (TextViewTextChangeEvent) -> Unit = { event ->
        handleEmailError(event)
    }

    /**
     * The terms checkbox is part of the enable rule, so toggling it re-runs the same check as a
     * text change.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        checkIfCanEnableRegisterButton()

    }

    /**
     * The button is enabled only when the name is non-blank after trimming, the username passes
     * ValidationUtils.isValid with 0, and the terms box is checked; the password is not part of
     * this rule and is checked only on click. The error labels are updated only for non-empty
     * fields, so clearing a field leaves its label as it was.
     */
    private fun checkIfCanEnableRegisterButton() {
        binding?.registerFormContainer?.fieldsContainer?.apply {
            // trim with it <= ' ' strips spaces and control characters, so a name of only spaces
            // counts as empty.
            binding?.registerFormContainer?.registerBt?.isEnabled = nameTiet?.getText() != null
                    && nameTiet?.getText().toString().trim { it <= ' ' }.isNotEmpty()
                    && ValidationUtils.isValid(usernameTiet, 0)
                    && binding?.registerFormContainer?.termsConditionsPrivacyPolicyCheckbox?.isChecked == true

            if (usernameTiet?.getText().toString().isNotEmpty()) {
                if (ValidationUtils.isValid(usernameTiet, 0)) {
                    userEmailError?.setVisibility(View.INVISIBLE)
                } else {
                    userEmailError?.setVisibility(View.VISIBLE)
                }
            }
            if (passwordTiet?.getText().toString().isNotEmpty()) {
                if (!ValidationUtils.isValid(passwordTiet, 2)) {
                    passwordError?.setVisibility(View.VISIBLE)
                } else {
                    passwordError?.setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    /**
     * An empty name swaps in the invalid_name text, which replaces the invalid_name_empty text set
     * in loadViewStyles, and shows the error; any other text hides it.
     */
    private fun handleUserNameError(event: TextViewTextChangeEvent) {
        val s: CharSequence = event.text()
        binding?.registerFormContainer?.fieldsContainer?.apply {
            if (s.isEmpty()) {
                setNameErrorText(presenter.loadString(getString(R.string.invalid_name)))
                userNameError?.setVisibility(View.VISIBLE)
            } else {
                userNameError?.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Only shows the email error for empty text; hiding it is left to
     * checkIfCanEnableRegisterButton once the username becomes valid.
     */
    private fun handleEmailError(event: TextViewTextChangeEvent) {
        val s: CharSequence = event.text()
        if (s.isEmpty()) {
            binding?.registerFormContainer?.fieldsContainer?.apply {
                userEmailError?.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Resets the password error text on each call, then shows or hides the label. A null field
     * text is treated as valid, so the result is false only when text exists and fails
     * ValidationUtils.isValidPassword.
     */
    private fun isPasswordValid(): Boolean {
        val etPassword = binding?.registerFormContainer?.fieldsContainer?.passwordTiet
        val passwordValue = etPassword?.text
        var isPasswordValid = true
        val passwordErrorTv = binding?.registerFormContainer?.fieldsContainer?.passwordError
        binding?.registerFormContainer?.fieldsContainer.apply {
            this?.setPasswordErrorText(presenter.loadString(getString(R.string.invalid_password_key)))
        }

        if (passwordValue != null && !ValidationUtils.isValidPassword(passwordValue.toString())) {
            isPasswordValid = false
            passwordErrorTv?.setVisibility(View.VISIBLE)
        } else {
            passwordErrorTv?.setVisibility(View.INVISIBLE)
        }
        return isPasswordValid
    }

    override fun onClick(view: View) {
        val viewId: Int = view.id
        // The picker opens on today's date, and maxDate set to the current time rules out future
        // birth dates.
        if (viewId == R.id.birth_date) {
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            val dialog = DatePickerDialog(this, this, year, month, day)
            dialog.datePicker.maxDate = System.currentTimeMillis()
            dialog.show()
        } else if (viewId == R.id.register_bt) {
            // Registration is sent only when the password check passes. Username and password are
            // trimmed, but the name is passed as typed.
            if (isPasswordValid()) {
                val userFieldsContainer = binding?.registerFormContainer?.fieldsContainer
                val username = userFieldsContainer?.usernameTiet?.text.toString().trim { it <= ' ' }
                val password = userFieldsContainer?.passwordTiet?.text.toString().trim { it <= ' ' }
                val name = userFieldsContainer?.nameTiet?.text

                presenter.registerWithName(username, password, name.toString())
            }
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        if (isLoading) {
            progressDialog?.show()
        } else {
            progressDialog?.dismiss()
        }
    }

    /**
     * When there is no connection, the no-internet message replaces whatever description the error
     * carried.
     */
    override fun onError(error: Error?) {
        var message = error.getDescriptionOrDefault()
        if (!AppUtils.hasInternet()) {
            message = presenter.loadString(getString(R.string.no_internet))
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun displayRegistrationSuccessful() {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.METHOD, "mail")
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)
    }

    /**
     * Loading is hidden before the finishing check, so the dialog is dismissed even when the
     * screen is already closing. After biometric auth, active subscriptions lead to onLoginSuccess
     * and otherwise registration finishes straight away.
     */
    override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {
        displayLoading(false)
        if (isFinishing || isDestroyed) return

        startBiometricAuth {
            val subscriptionsIsActive =
                presenter.appSettings?.userConfigurations?.profileFeatures?.isSubscriptionsActive ?: false
            if (subscriptionsIsActive) {
                onLoginSuccess(null)
            } else {
                finishRegistration()
            }
        }
    }

    /**
     * Login analytics are sent before the configs reload, and onFinish is handed to a new
     * SplashScreenPresenter to run once loading ends.
     */
    override fun reloadAppSettings(onFinish: Runnable?) {
        sendLoginAnalytics()
        SplashScreenPresenter(this).loadConfigs(onFinish)
    }

    /**
     * DatePicker months are zero-based, so month + 1 is written. Picking the first month gives
     * month 0, which is stored as 1, in unpadded year/month/day order.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        binding?.registerFormContainer?.fieldsContainer?.apply {
            birthDate?.apply {
                setText(String.format("%d/%d/%d", year, month + 1, dayOfMonth))
            }
        }
    }

    private fun sendLoginAnalytics() {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.METHOD, "mail")
        // Unlike the sign-up event, the login event carries the account profile tokens added by
        // the presenter.
        presenter.addAccountProfileTokens(params)
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.LOGIN, params)

    }

    /**
     * The subscription plan screen opens only when startup subscriptions are enabled, plans are
     * available, and the plan screen is not already invoked; in that last case nothing happens
     * here. Every other path ends the registration.
     */
    override fun onLoginSuccess(response: LoginSuccessResponse?) {
        val profileFeatures = presenter.userConfigurationsProfileFeatures
        if (profileFeatures != null && profileFeatures.isShowSubscriptionsStartup) {
            if (presenter.hasAvailableSubscriptions()) {
                if (!SelectSubscriptionPlansActivity.isInvoked) {
                    setResult(Activity.RESULT_OK)
                    SelectSubscriptionPlansActivity.startActivityForResult(this as FragmentActivity, true)
                }
            } else {
                finishRegistration()
            }
        } else {
            finishRegistration()
        }
    }

    /**
     * Picks the agreement sentence, then swaps its placeholder titles for the fetched terms and
     * policy texts. If the loaded macro text is empty, still equals the raw macro string, or
     * contains the default terms title, the plain agree_t_c string is used instead.
     */
    override fun displayTermsAndConditionsPrivacyText(terms: String, policyText: String) {
        val defaultText = getString(R.string.agree_t_c_macro_key)
        var textToSet = presenter.loadString(defaultText)

        val termsDefaultText = resources.getString(R.string.terms_and_conditions_page_title)

        val termsBackendText = presenter.loadString(termsDefaultText)
        val textContainsWrongBackendText = textToSet.contains(termsDefaultText)
        if (textToSet.isEmpty() || defaultText == textToSet || textContainsWrongBackendText) {
            textToSet = presenter.loadString(getString(R.string.agree_t_c_key))
        }
        // The backend terms title is used as the placeholder only if it is non-empty and differs
        // from the default; otherwise the settings terms label is used.
        val termsParameter = if (termsBackendText.isNotEmpty() && termsDefaultText != termsBackendText) {
            termsBackendText
        } else {
            presenter.loadString(resources.getString(R.string.settings_terms_and_conditions))
        }

        val privacyPolicyBackendText = presenter.loadString(getString(R.string.privacy_policy_page_title))
        val agreeTermsText = textToSet.replace(termsParameter, terms)
                .replace(privacyPolicyBackendText, policyText)

        // These three values feed the companion binding adapter, which builds the clickable spans
        // from them.
        binding?.registerFormContainer?.setTermsConditionsText(terms)
        binding?.registerFormContainer?.setPrivacyPolicyText(policyText)
        binding?.registerFormContainer?.setAgreeTermsText(agreeTermsText)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Registration finishes only for this request code with an OK result, but the loading
        // dialog is hidden for every result.
        if (requestCode == 9102 && resultCode == Activity.RESULT_OK) {
            finishRegistration()
        }
        displayLoading(false)
    }

    /**
     * Sets RESULT_OK first. With multiple profiles it logs a login event and opens profile
     * selection, requiring a choice. The success toast is posted from lifecycleScope after one
     * second.
     */
    private fun finishRegistration() {
        setResult(Activity.RESULT_OK)
        if (presenter.appSettings?.userConfigurations?.supportsMultipleProfiles() == true) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.METHOD, "mail")
            presenter.addAccountProfileTokens(bundle)
            mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
            startActivity(Intent(this, SelectProfileActivity::class.java).apply {
                putExtra("ARG_REQUIRE_SELECTION", true)
            })
            finish()
        }
        lifecycleScope.launch {
            delay(1000L)
            Toast.makeText(
                this@RegisterActivity,
                presenter.loadString(getString(R.string.login_successful_key)),
                Toast.LENGTH_SHORT
            ).show()
        }
        finish()
    }

    companion object {
        @BindingAdapter(value = [
            "setTermsConditionsPrivacyPolicyText",
            "setTermsConditionsText",
            "setPrivacyPolicyText"
        ])
        @JvmStatic
        fun setTermsConditionsPrivacyPolicy(
                textView: TextView,
                termsConditionsPrivacyPolicyText: String?,
                termsConditionsText: String?,
                privacyPolicyText: String?
        ) {
            // All three attributes are needed to place the spans, so the adapter returns without
            // touching the TextView if any is null.
            if (termsConditionsPrivacyPolicyText == null) return
            if (termsConditionsText == null) return
            if (privacyPolicyText == null) return

            // One two-slot array is shared by reference between the presenter's view handler and
            // both spans, so the spans see whatever the handler puts into it.
            val tcAndPpSettingsArray = arrayOfNulls<SettingsItem>(2)
            val settingsRegisterPresenter = SettingsRegisterPresenter(SettingsRegisterViewHandler(tcAndPpSettingsArray), CrmRepositoryImpl())
            settingsRegisterPresenter.loadTermsAndConditions()
            settingsRegisterPresenter.loadPrivacyPolicy()

            val spannableAgreeTermsString = SpannableString(termsConditionsPrivacyPolicyText)

            var termsIndex = spannableAgreeTermsString.indexOf(termsConditionsText)
            if (termsIndex >= 0) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out of
                // the link.
                spannableAgreeTermsString.setSpan(
                        TermsConditionsSpan(tcAndPpSettingsArray, textView),
                        termsIndex,
                        termsIndex + termsConditionsText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            var privacyPolicyIndex = spannableAgreeTermsString.indexOf(privacyPolicyText)
            if (privacyPolicyIndex >= 0) {
                spannableAgreeTermsString.setSpan(
                        PrivacyPolicySpan(tcAndPpSettingsArray, textView),
                        privacyPolicyIndex,
                        privacyPolicyIndex + privacyPolicyText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            textView.apply {
                highlightColor = Color.TRANSPARENT // prevent TextView change background when highlighted

                linksClickable = true
                // LinkMovementMethod routes taps in the text to its clickable spans; without it
                // the spans would not respond.
                movementMethod = LinkMovementMethod.getInstance()

                text = spannableAgreeTermsString
            }
        }
    }
}
