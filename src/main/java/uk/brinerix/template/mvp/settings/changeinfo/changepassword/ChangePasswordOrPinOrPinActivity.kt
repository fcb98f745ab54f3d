/*
 * Lets the user change either an account password or a parental PIN on one screen, picking the
 * mode from a boolean intent extra read once in onCreate. onCreate reads the mode, binds the
 * layout and creates the presenter. loadViewStyles, which needs that presenter, then sets labels
 * and input rules. Every text change in either field reruns formFieldsObserver, which validates
 * both fields, toggles their error labels and enables the change button. A click or the keyboard's
 * done action sends the trimmed values to the presenter, which reports back through
 * displayLoading, onError and onPasswordOrPinChanged.
 */
package uk.brinerix.template.mvp.settings.changeinfo.changepassword

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.jakewharton.rxbinding.widget.RxTextView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityChangePasswordBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.ChangeParentalControlPinAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.ChangePasswordAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.ChangePasswordOrPinAccessibilityIDs
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.ValidationUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

/**
 * Acts as the presenter's view callback and as the click listener for the change button, routing
 * clicks by view id.
 */
class ChangePasswordOrPinOrPinActivity : BaseActivity(), ChangePasswordOrPinView, View.OnClickListener {

    private var binding: ActivityChangePasswordBinding? = null
    private var progressDialog: LoadingProgressDialog? = null
    private var presenter: ChangePasswordOrPinPresenter? = null
    /**
     * Stays false unless the intent asks for PIN mode, and decides labels, input types, validation
     * type, presenter call and success message.
     */
    private var editPinMode: Boolean = false
    private var accessibilityIDs: ChangePasswordOrPinAccessibilityIDs? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to landscape and phones to portrait, both still following the sensor
        // within that orientation.
        requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_change_password)
        // Missing extras or a missing key both give false, so only an intent carrying
        // CHANGE_PIN_ARG = true opens PIN mode.
        editPinMode = intent.extras?.let { bundle ->
            if (bundle.containsKey(CHANGE_PIN_ARG)) {
                return@let bundle.getBoolean(CHANGE_PIN_ARG, false)
            }
            return@let false
        } ?: false

        // Both branches produce the same wrapper type, filled from PIN-specific or
        // password-specific IDs, so layout bindings work for either mode.
        accessibilityIDs = if(editPinMode){
            ChangePasswordOrPinAccessibilityIDs.createAccessibilityIDs(ChangeParentalControlPinAccessibilityIDs.createAccessibilityIDs(this))
        } else {
            ChangePasswordOrPinAccessibilityIDs.createAccessibilityIDs(ChangePasswordAccessibilityIDs.createAccessibilityIDs(this))
        }

        setupActionBar(binding?.toolbar)
        setToolbarContentDescription(binding!!.toolbar, accessibilityIDs?.pageTitle, false)
        binding?.accessibilityIDs = accessibilityIDs

        val typeface = Typeface.createFromAsset(assets, resources.getString(R.string.font_path_normal))
        // In PIN mode, loadViewStyles later replaces this with a numeric password input type and a
        // limit of the configured PIN length.
        binding?.oldPasswordTiet?.inputType = InputType.TYPE_CLASS_TEXT
        binding?.oldPasswordTiet?.transformationMethod = PasswordTransformationMethod()
        binding?.oldPasswordTiet?.typeface = typeface

        binding?.newPasswordTiet?.inputType = InputType.TYPE_CLASS_TEXT
        binding?.newPasswordTiet?.transformationMethod = PasswordTransformationMethod()
        binding?.newPasswordTiet?.typeface = typeface

        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        // The presenter must exist before loadViewStyles runs at the next step, since every label
        // there is fetched through it; if the order were swapped, every label would be set to
        // null.
        val crmRepository = CrmRepositoryImpl()
        presenter = ChangePasswordOrPinPresenter(this, crmRepository)

        loadViewStyles()
        // The getter builds a new lambda on each read, so taking it once lets both subscriptions
        // share one instance. Each change in either field revalidates both fields, and
        // RxTextView.textChanges emits the current text on subscribe, so the button state is set
        // at once.
        val formFieldsObserver = formFieldsObserver
        binding?.newPasswordTiet?.let { newPasswordTiet ->
            RxTextView.textChanges(newPasswordTiet).subscribe(formFieldsObserver)
        }

        binding?.oldPasswordTiet?.let { oldPasswordTiet ->
            RxTextView.textChanges(oldPasswordTiet).subscribe(formFieldsObserver)
        }

        binding?.changeBt?.setOnClickListener(this)

        // Done on the new-value field goes through the same click handler as the button, so both
        // paths share the trimming and mode choice in onClick.
        binding?.newPasswordTiet?.setOnEditorActionListener(OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding?.changeBt?.performClick()
                return@OnEditorActionListener true
            }
            false
        })

        // Tablets, which run in landscape, take the horizontal image and phones the vertical one;
        // without a background image the layout gets the shared background colour instead.
        if (presenter?.isBackgroundImage == true) {
            if (App.isTablet) {
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.verticalImage?.urlVertical, false)
            }
        } else {
            binding?.changePasswordRl?.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
        }

        //Load profile image
        if (App.isTablet) {
            // Only tablets show the profile image; in PIN mode on a tablet loadViewStyles hides
            // its container anyway.
            ImageUtils.setProfileImage(binding?.uploadedImageIv, presenter?.selectedProfile)
        }
    }

    /**
     * Runs on every resume, so the title text is reloaded each time. With logo navigation the
     * framework title is cleared and the text goes in titleTv beside the logo; otherwise the logo
     * view is removed and the text becomes the activity title.
     */
    override fun onResume() {
        super.onResume()
        if (presenter?.showLogoNavigation() == true) {
            title = null
            ImageUtils.setImage(binding?.imageToolbar, presenter?.appSettings?.logoImage?.url)
            binding?.titleTv?.visibility = View.VISIBLE
            binding?.titleTv?.text = presenter?.loadString(getString(if (editPinMode) R.string.change_pin_key else R.string.change_password_key))
        } else {
            binding?.imageToolbar?.visibility = View.GONE
            title = presenter?.loadString(getString(if (editPinMode) R.string.change_pin_key else R.string.change_password_key))
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the window goes away so it does not outlive the activity;
        // the presenter is detached after super.onDestroy.
        progressDialog?.dismiss()
        super.onDestroy()
        presenter?.detach()
    }

    /**
     * Every label is looked up through presenter.loadString using a key taken from string
     * resources.
     */
    private fun loadViewStyles() {
        binding?.changeButtonText = presenter?.loadString(getString(R.string.change_key))
        binding?.oldPasswordText = presenter?.loadString(getString(if (editPinMode) R.string.old_pin_key else R.string.old_password_key))
        binding?.newPasswordText = presenter?.loadString(getString(if (editPinMode) R.string.new_pin_key else R.string.new_password_key))
        binding?.visitText = presenter?.loadString(getString(R.string.visit_key))
        binding?.enterPasswordText = presenter?.loadString(getString(if (editPinMode) R.string.enter_pin_key else R.string.enter_password_key))
        if (editPinMode) {
            // The error text carries a size placeholder; with a configured PIN length of 4,
            // "{{size}}" is replaced by "4".
            binding?.errorText = presenter?.loadString(getString(R.string.pin_length_wrong_key))?.replace("{{size}}", LocalConfigUtils.getPinLength().toString())
        } else {
            binding?.errorText = presenter?.loadString(getString(R.string.password_too_short_key))
        }
        if (editPinMode) {
            binding?.oldPasswordTiet?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // LengthFilter drops any character typed past the configured PIN length.
            binding?.oldPasswordTiet?.filters = arrayOf<InputFilter>(LengthFilter(LocalConfigUtils.getPinLength()))
            binding?.newPasswordTiet?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            binding?.newPasswordTiet?.filters = arrayOf<InputFilter>(LengthFilter(LocalConfigUtils.getPinLength()))
        }
        progressDialog = LoadingProgressDialog(this@ChangePasswordOrPinOrPinActivity)

        // On tablets in PIN mode the profile column is hidden, the outer container fills the
        // screen and the inner fields column takes the fixed tablet input width.
        if (editPinMode && App.isTablet) {
            binding?.profileImageLl?.setVisible(false)
            val fieldsContainerLlParams = binding?.fieldsContainerLl?.layoutParams
            fieldsContainerLlParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            fieldsContainerLlParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            binding?.fieldsContainerLl?.layoutParams = fieldsContainerLlParams

            val width = resources.getDimensionPixelSize(R.dimen.text_input_layout_standard_width_tablet)
            val fieldsContainerParams = binding?.fieldsContainerFieldsLl?.layoutParams
            fieldsContainerParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            fieldsContainerParams?.width = width
            binding?.fieldsContainerFieldsLl?.layoutParams = fieldsContainerParams
        }
    }

    // Validation type 7 checks a PIN, type 2 checks a password
    private val formFieldsObserver: (CharSequence) -> Unit
        get() = {
            val validForm: Boolean
            if (editPinMode) {
                // The form is valid only when both fields pass.
                validForm = ValidationUtils.isValid(binding?.oldPasswordTiet, 7) &&
                        ValidationUtils.isValid(binding?.newPasswordTiet, 7)

                // An error label shows only for a non-empty field that fails, so an empty field
                // never shows its error. INVISIBLE rather than GONE keeps the label's space, so
                // the layout does not shift as labels toggle.
                if (!binding?.oldPasswordTiet?.text.isNullOrEmpty() && !ValidationUtils.isValid(binding?.oldPasswordTiet, 7)) {
                    binding?.oldError?.setVisibility(View.VISIBLE)
                } else {
                    binding?.oldError?.setVisibility(View.INVISIBLE)
                }

                if (!binding?.newPasswordTiet?.text.isNullOrEmpty() && !ValidationUtils.isValid(binding?.newPasswordTiet, 7)) {
                    binding?.newError?.setVisibility(View.VISIBLE)
                } else {
                    binding?.newError?.setVisibility(View.INVISIBLE)
                }
            } else {
                // Same rule as the PIN branch, using password validation.
                validForm = ValidationUtils.isValid(binding?.oldPasswordTiet, 2) &&
                        ValidationUtils.isValid(binding?.newPasswordTiet, 2)

                if (!binding?.oldPasswordTiet?.text.isNullOrEmpty() && !ValidationUtils.isValid(binding?.oldPasswordTiet, 2)) {
                    binding?.oldError?.setVisibility(View.VISIBLE)
                } else {
                    binding?.oldError?.setVisibility(View.INVISIBLE)
                }

                if (!binding?.newPasswordTiet?.text.isNullOrEmpty() && !ValidationUtils.isValid(binding?.newPasswordTiet, 2)) {
                    binding?.newError?.setVisibility(View.VISIBLE)
                } else {
                    binding?.newError?.setVisibility(View.INVISIBLE)
                }
            }

            binding?.changeBt?.isEnabled = validForm
        }

    /**
     * Nothing happens when the presenter is null.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.change_bt -> {
                if (presenter != null) {
                    // The trim drops spaces and control characters (every char up to ' ') at both
                    // ends, so "  1234 " is sent as "1234".
                    val oldPassword = binding?.oldPasswordTiet?.text.toString().trim({ it <= ' ' })
                    val newPassword = binding?.newPasswordTiet?.text.toString().trim({ it <= ' ' })
                    if (editPinMode) {
                        presenter!!.changePin(oldPassword, newPassword)
                    } else {
                        presenter!!.changePassword(oldPassword, newPassword)
                    }
                }
            }
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        if (isLoading) {
            progressDialog?.show()
        } else {
            // hide keeps the dialog for reuse across requests; it is dismissed only in onDestroy.
            progressDialog?.hide()
        }
    }

    /**
     * Without a connection, the no-internet text replaces the error's own description; if that
     * lookup yields null, the description is kept.
     */
    override fun onError(error: Error?) {
        var description = error.getDescriptionOrDefault()
        if (!AppUtils.hasInternet())
            description = presenter?.loadString(getString(R.string.no_internet)) ?: description
        Toast.makeText(this@ChangePasswordOrPinOrPinActivity, description, Toast.LENGTH_SHORT).show()
    }

    override fun onPasswordOrPinChanged() {
        // Stores the current mode as the autoplay entitlement validation flag and clears the
        // parental-PIN-entered flag, so after a change autoplay no longer counts the old PIN as
        // entered.
        SharedPreferencesUtils.setValidateAutoplayEntitlements(editPinMode)
        AppUtils.setHasInsertedParentalPinForAutoPlay(false)
        Toast.makeText(this, presenter?.loadString(getString(if (editPinMode) R.string.pin_changed_key else R.string.password_changed_key)), Toast.LENGTH_SHORT).show()
        // Closing the screen right after the toast returns the user to the caller.
        finish()
    }

    companion object {
        /**
         * Extra key read in onCreate; a true value selects PIN mode.
         */
        const val CHANGE_PIN_ARG = "CHANGE_PIN_ARG"
    }

}
