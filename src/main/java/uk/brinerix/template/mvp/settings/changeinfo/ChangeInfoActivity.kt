/*
 * Provides a screen for editing a profile's email, name, address, country, gender and birth date,
 * and links to changing the profile image and the password. onCreate resolves the profile from the
 * launching intent or from the presenter, works out whether the email field may be shown, then
 * loadViewStyles fills labels and spinners. Text and spinner changes re-run
 * checkIfCanEnableUpdateButton, which gates the update button. onClick sends the form to
 * ChangeInfoPresenter, which reports back through displayLoading, onError and
 * displayProfileUpdated. On leaving, onBackPressed returns the current profile to the caller. The
 * binding and presenter must exist before loadViewStyles runs, because every label and the
 * progress dialog come from them.
 */
package uk.brinerix.template.mvp.settings.changeinfo

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.InputType
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.RadioGroup
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.jakewharton.rxbinding.widget.RxTextView

import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.parceler.Parcels

import rx.functions.Action1

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityChangeInfoBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.appiumAccessibilityIDs.ChangeInfoAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.FormFieldsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.changeprofileimage.ChangeProfileActivity
import uk.brinerix.template.mvp.settings.changeinfo.changepassword.ChangePasswordOrPinOrPinActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.FormUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.LocaleUtils
import uk.brinerix.template.utils.ValidationUtils
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

/**
 * The activity acts as its own listener. A single onClick dispatches by view id, onDateSet fills
 * the birth date field, and onItemSelected serves the country spinner only; the gender spinner
 * gets its own listener in setupGenderDropdown.
 */
class ChangeInfoActivity : BaseActivity(), ChangeInfoView, View.OnClickListener,
    DatePickerDialog.OnDateSetListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Assigned in onCreate. Every later access uses safe calls, so any method that runs before
     * then changes no view.
     */
    private var binding: ActivityChangeInfoBinding? = null
    private var presenter: ChangeInfoPresenter? = null
    private var progressDialog: LoadingProgressDialog? = null
    /**
     * Starts as the intent extra or the presenter's selected profile. It is replaced by
     * onActivityResult and displayProfileUpdated, and it is handed back to the caller in
     * onBackPressed.
     */
    private var profileToEdit: ProfilesResponse.Profile? = null
    /**
     * Fallback source for the current email and name when profileToEdit is null; its country also
     * preselects the country spinner.
     */
    private var userInfo: AccountInfoResponse.AccountData? = null
    private var accessibilityIDs: ChangeInfoAccessibilityIDs? = null
    /**
     * Stays false unless a profile is present and the login and feature checks in onCreate pass;
     * loadViewStyles uses it to show or hide the username input.
     */
    private var isEmailEditable: Boolean = false

    /**
     * Each pair holds the key sent to the presenter and the label shown. Pair i appears in the
     * gender spinner at position i + 1, because position 0 is the hint.
     */
    private var genderPairs: MutableList<Pair<String, String?>>? = null

    /**
     * Media type for the plain-text request bodies built in the non-master update;
     * toMediaTypeOrNull yields null rather than throwing if the string cannot be parsed.
     */
    private val textMediaType: MediaType? by lazy {
        "text/plain; charset=utf-8".toMediaTypeOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        // The local non-null binding is used for the rest of onCreate, and the field copy serves
        // the other methods.
        val binding: ActivityChangeInfoBinding = DataBindingUtil.setContentView(this, R.layout.activity_change_info)
        this.binding = binding
        accessibilityIDs = ChangeInfoAccessibilityIDs.createAccessibilityIDs(this)
        binding.accessibilityIDs = accessibilityIDs
        binding.myAccountFormContainer.accessibilityIDs = accessibilityIDs
        // The form-field IDs are derived from the page IDs created two lines up, which is what
        // makes the !! safe at this point.
        binding.myAccountFormContainer.fieldsContainer.accessibilityIDs =
            FormFieldsAccessibilityIDs.createAccessibilityIDs(accessibilityIDs!!)

        setupActionBar(binding.toolbar)
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        // The presenter must exist before the extras are read, because the fallback profile comes
        // from presenter.selectedProfile.
        presenter = ChangeInfoPresenter(this, CrmRepositoryImpl())
        val arguments = intent.extras
        // An explicit PROFILE_TO_EDIT_EXTRA takes priority over the presenter's selected profile.
        profileToEdit = if (arguments != null && arguments.containsKey(PROFILE_TO_EDIT_EXTRA)) {
            Parcels.unwrap<ProfilesResponse.Profile>(arguments.getParcelable(PROFILE_TO_EDIT_EXTRA))
        } else {
            presenter?.selectedProfile
        }

        // Determine if email is editable
        if (profileToEdit != null) {
            val isManageAccountActive = presenter?.appSettings?.userConfigurations?.profileFeatures?.isManageAccountActive ?: false
            // Beacon auth is checked only when manage-account is active, so with that feature off
            // the email is never editable.
            val isBeaconLogin = if (isManageAccountActive) {
                LoginProvider.ProviderType.isBeaconAuth(presenter?.getUserSessionProviderType())
            } else false

            val multipleProfilesSupport = presenter?.appSettings?.userConfigurations?.supportsProfilesWithLogin() ?: false
            val isMasterProfile = profileToEdit!!.isMaster
            // Example: beacon login with a non-master profile is editable only if
            // profiles-with-login are supported; the same login with the master profile is always
            // editable.
            isEmailEditable = (multipleProfilesSupport || isMasterProfile) && isBeaconLogin
        }

        // Read before loadViewStyles, which uses userInfo.country to preselect the country
        // spinner.
        userInfo = presenter?.userInfo
        loadViewStyles()

        binding.myAccountFormContainer.fieldsContainer.usernameTiet.inputType =
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        // RxBinding's textChanges emits the current text on subscribe, so the button state is
        // computed once here and again on every edit of either field.
        RxTextView.textChanges(binding.myAccountFormContainer.fieldsContainer.usernameTiet).subscribe(getFormFieldsObserver())
        RxTextView.textChanges(binding.myAccountFormContainer.fieldsContainer.nameTiet).subscribe(getFormFieldsObserver())

        // Pressing the IME done action submits only while the update button is enabled; returning
        // true consumes the action, and false leaves the default handling in place.
        binding.myAccountFormContainer.fieldsContainer.usernameTiet
            .setOnEditorActionListener { view, i, keyEvent ->
                if (i == EditorInfo.IME_ACTION_DONE && binding.myAccountFormContainer.updateBt.isEnabled) {
                    binding.myAccountFormContainer.updateBt.performClick()
                    true
                } else {
                    false
                }
            }

        // All of these are dispatched by view id in onClick.
        binding.myAccountFormContainer.updateDetailsBt.setOnClickListener(this)
        binding.myAccountFormContainer.updateBt.setOnClickListener(this)
        binding.myAccountFormContainer.changePasswordBt.setOnClickListener(this)
        binding.myAccountFormContainer.fieldsContainer.birthDate.setOnClickListener(this)
        binding.changeImageBt.setOnClickListener(this)

        // Tablets use the horizontal image to match the landscape orientation forced above, and
        // phones use the vertical one; without a background image, a plain colour is set instead.
        if (presenter?.isBackgroundImage == true) { // Safe call
            if (App.isTablet) {
                ImageUtils.setImage(binding.backgroundLayout.backgroundIv, presenter?.background?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding.backgroundLayout.backgroundIv, presenter?.background?.verticalImage?.urlVertical, false)
            }
        } else {
            binding.accountRl.setBackgroundColor(
                BasePresenter.getInstance().backgroundColor
            )
        }
    }

    /**
     * The title and profile image are refreshed on each resume. onActivityResult runs before
     * onResume, so an image changed in ChangeProfileActivity appears here as soon as the screen
     * returns.
     */
    override fun onResume() {
        super.onResume()
        if (presenter?.showLogoNavigation() == true) { // Safe call
            // With logo navigation, the default title is cleared and the toolbar logo plus the
            // custom title view replace it.
            title = null
            ImageUtils.setImage(binding?.imageToolbar, presenter?.appSettings?.logoImage?.url)
            binding?.titleTv?.visibility = View.VISIBLE
            binding?.titleTv?.text = presenter?.loadString(getString(R.string.my_account_change_info)) // Safe call
        } else {
            binding?.titleTv?.visibility = View.GONE
            binding?.imageToolbar?.visibility = View.GONE
            title = presenter?.loadString(getString(R.string.my_account_change_info)) // Safe call
        }
        setToolbarContentDescription(binding?.toolbar, accessibilityIDs?.pageTitle, false)
        ImageUtils.setProfileImage(binding?.myAccountProfileIv, profileToEdit)
    }

    /**
     * The progress dialog is dismissed before super.onDestroy so its window is not left attached
     * to the finishing activity; the presenter is detached afterwards.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
        presenter?.detach() // Safe call
    }

    /**
     * All visible text comes from presenter.loadString, keyed by string resources. The progress
     * dialog is created last, so displayLoading does nothing until this has run.
     */
    private fun loadViewStyles() {
        setInputsEnabled(true)
        binding?.buttonText = presenter?.loadString(getString(R.string.change_image_account_key))
        binding?.changeImageBt?.transformationMethod = null

        binding?.myAccountFormContainer?.fieldsContainer?.usernameText = presenter?.loadString(getString(R.string.username_key))
        binding?.myAccountFormContainer?.fieldsContainer?.nameText = presenter?.loadString(getString(R.string.name_key))
        binding?.myAccountFormContainer?.fieldsContainer?.addressText = presenter?.loadString(getString(R.string.address_key))
        binding?.myAccountFormContainer?.visitText = presenter?.loadString(getString(R.string.visit_key))
        binding?.myAccountFormContainer?.updateDetailsButtonText =
            presenter?.loadString(getString(R.string.update_details_key))
        binding?.myAccountFormContainer?.changePasswordButtonText =
            presenter?.loadString(getString(R.string.change_password_key))
        binding?.myAccountFormContainer?.updateButtonText = presenter?.loadString(getString(R.string.update_key))
        binding?.myAccountFormContainer?.fieldsContainer?.userEmailErrorText =
            presenter?.loadString(getString(R.string.invalid_email_key))
        binding?.myAccountFormContainer?.updateBt?.isAllCaps = false

        binding?.myAccountFormContainer?.fieldsContainer?.usernameTextInput?.visibility =
            if (isEmailEditable) View.VISIBLE else View.GONE

        // The keys "male" and "female" are what getSelectedGenderKey returns to the presenter; the
        // labels are only for display.
        genderPairs = mutableListOf(Pair("male", presenter?.loadString(getString(R.string.male_key))))
        genderPairs?.add(Pair("female", presenter?.loadString(getString(R.string.female_key))))
        setupGenderDropdown(genderPairs)

        binding?.myAccountFormContainer?.fieldsContainer?.maleText = presenter?.loadString(getString(R.string.male_key))
        binding?.myAccountFormContainer?.fieldsContainer?.femaleText = presenter?.loadString(getString(R.string.female_key))
        binding?.myAccountFormContainer?.fieldsContainer?.birthDateText =
            presenter?.loadString(getString(R.string.birth_date_key))

        binding?.myAccountFormContainer?.clientWebsite = ""
        binding?.myAccountFormContainer?.visitWebsiteLabelTv?.visibility = View.GONE
        binding?.myAccountFormContainer?.fieldsContainer?.profile = profileToEdit
        // Account data is bound only for the master profile; other profiles show just their own
        // fields.
        if (profileToEdit?.isMaster == true) { // Safe call
            binding?.myAccountFormContainer?.fieldsContainer?.account = presenter?.getAccount()
        }

        // The countries are copied into a mutable list for the adapter; the !! throws if
        // LocaleUtils returns null.
        val countries = arrayListOf<String>().apply {
            addAll(
                LocaleUtils.getCountries(presenter?.appLanguage, presenter?.loadString(getString(R.string.country_key)))!!
            )
        }
        val countryAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, countries)
        countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        binding?.myAccountFormContainer?.fieldsContainer?.countrySpinner?.adapter = countryAdapter
        binding?.myAccountFormContainer?.fieldsContainer?.countrySpinner?.onItemSelectedListener = this

        // The spinner is matched ignoring case: a stored country of "FRANCE" selects the entry
        // "France". With no match, the spinner keeps its default position.
        val foundPosition = (0 until countries.size).firstOrNull {
            countries[it].equals(userInfo?.country?.lowercase(Locale.ROOT), ignoreCase = true)
        } ?: -1
        if (foundPosition != -1) {
            binding?.myAccountFormContainer?.fieldsContainer?.countrySpinner?.setSelection(
                foundPosition
            )
        }
        progressDialog = LoadingProgressDialog(this)
    }

    /**
     * Each subscription gets its own action, which ignores the emitted text and re-reads both
     * fields.
     */
    private fun getFormFieldsObserver(): Action1<CharSequence> {
        return Action1<CharSequence> { checkIfCanEnableUpdateButton() }
    }

    /**
     * The button is enabled when either trimmed field is non-empty and differs from the current
     * value. A non-empty username that ValidationUtils rejects overrides this, disabling the
     * button and showing the email error.
     */
    private fun checkIfCanEnableUpdateButton() {
        // The profile takes precedence over the account data; with neither, the email is "" and
        // the name is "".
        val currentEmail = if (profileToEdit != null) profileToEdit!!.email else if (userInfo == null) "" else userInfo?.email
        val currentName = if (profileToEdit != null) profileToEdit!!.name else if (userInfo != null) userInfo?.firstName else ""

        var isEmailError = false
        var enableButton = false

        val usernameText = binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet?.text.toString().trim { it <= ' ' }
        if (usernameText.isNotEmpty() && currentEmail != null && currentEmail != binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet?.text.toString().trim { it <= ' ' }) {
            enableButton = true
        }

        val nameText = binding?.myAccountFormContainer?.fieldsContainer?.nameTiet?.text.toString().trim { it <= ' ' }
        if (nameText.isNotEmpty() && currentName != null && currentName != binding?.myAccountFormContainer?.fieldsContainer?.nameTiet?.text.toString().trim { it <= ' ' }) {
            enableButton = true
        }

        if (binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet?.text.toString().isNotEmpty() &&
            !ValidationUtils.isValid(binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet, 0)
        ) {
            enableButton = false
            isEmailError = true
        }

        // INVISIBLE rather than GONE keeps the error's space in the layout, so the form does not
        // shift as the error toggles.
        binding?.myAccountFormContainer?.fieldsContainer?.userEmailError?.visibility =
            if (isEmailError) View.VISIBLE else View.INVISIBLE
        binding?.myAccountFormContainer?.updateBt?.isEnabled = enableButton
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Switches the form to edit mode by hiding the top buttons and showing the update
            // button.
            R.id.update_details_bt -> {
                binding?.myAccountFormContainer?.topButtonsContainer?.visibility = View.INVISIBLE
                binding?.myAccountFormContainer?.updateBt?.visibility = View.VISIBLE
                setInputsEnabled(true)
            }
            R.id.update_bt -> {
                // Without a profile there is nothing to update, so a generic error toast is shown
                // instead.
                if (profileToEdit == null) {
                    onError(Error(presenter?.loadString(getString(R.string.error_occurred_key))))
                    return
                }

                // The master profile sends plain strings, including the gender key and birth date.
                // Other profiles send only the name and username, as text request bodies, with
                // null as the fourth argument.
                if (profileToEdit!!.isMaster) {
                    val gender = getSelectedGenderKey()
                    val dob = getBirthDate()
                    presenter?.updateProfileMaster(
                        binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet?.text.toString(),
                        binding?.myAccountFormContainer?.fieldsContainer?.nameTiet?.text.toString(),
                        binding?.myAccountFormContainer?.fieldsContainer?.addressTiet?.text.toString(),
                        binding?.myAccountFormContainer?.fieldsContainer?.countrySpinner?.selectedItem.toString(),
                        gender,
                        dob
                    )
                } else {
                    presenter?.updateProfile(
                        profileToEdit?.id, // Safe call
                        binding?.myAccountFormContainer?.fieldsContainer?.nameTiet?.text.toString().toRequestBody(textMediaType),
                        binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet?.text.toString().toRequestBody(textMediaType),
                        null
                    )
                }
            }
            R.id.change_password_bt -> {
                startActivity(Intent(this, ChangePasswordOrPinOrPinActivity::class.java))
            }
            R.id.birth_date -> {
                // The picker opens at today's date, and the chosen date arrives in onDateSet.
                val now = Calendar.getInstance()
                DatePickerDialog(
                    this,
                    R.style.datepicker,
                    this,
                    now[Calendar.YEAR], now[Calendar.MONTH],
                    now[Calendar.DAY_OF_MONTH]
                ).show()
            }
            R.id.change_image_bt -> {
                val intent = Intent(this, ChangeProfileActivity::class.java)
                // The profile is wrapped under "ARG_PROFILE_TO_EDIT", the same key
                // onActivityResult reads back; request code 1 is the value matched there.
                intent.putExtra("ARG_PROFILE_TO_EDIT", Parcels.wrap(profileToEdit))
                intent.putExtra("EDIT_MODE_INTENT", true)
                startActivityForResult(intent, 1)
            }
        }
    }

    /**
     * While no date has been picked, the field still shows the birth date label, and that case is
     * sent as "".
     */
    private fun getBirthDate(): String {
        val selectedBirthDate = binding?.myAccountFormContainer?.fieldsContainer?.birthDate?.text.toString()
        return if (selectedBirthDate == presenter?.loadString(getString(R.string.birth_date_key))) { // Safe call
            ""
        } else {
            selectedBirthDate
        }
    }

    /**
     * Position 0 is the hint and maps to "". Position 2 maps to genderPairs[1], giving "female".
     */
    private fun getSelectedGenderKey(): String {
        val selectedPosition = binding?.myAccountFormContainer?.fieldsContainer?.genderSpinner?.selectedItemPosition
        if (selectedPosition == null || selectedPosition == 0) return "" // index 0 holds the gender hint

        // This lines up with the spinner only while setupGenderDropdown drops no null labels; a
        // dropped label would shift every later position.
        return genderPairs?.get(selectedPosition - 1)?.first ?: ""
    }

    /**
     * Does nothing until loadViewStyles has created the dialog. Inputs are disabled while loading
     * and enabled again afterwards, which also enables the update button.
     */
    override fun displayLoading(isLoading: Boolean) {
        val progressDialog = progressDialog ?: return
        if (isLoading) {
            progressDialog.show()
        } else {
            progressDialog.hide()
        }
        setInputsEnabled(!isLoading)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the image-change request with RESULT_OK is handled; a result without the profile
        // extra keeps the current profile.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val arguments = data?.extras
            profileToEdit = if (arguments != null && arguments.containsKey("ARG_PROFILE_TO_EDIT")) {
                Parcels.unwrap<ProfilesResponse.Profile>(arguments.getParcelable("ARG_PROFILE_TO_EDIT"))
            } else {
                profileToEdit // Keep existing if new not provided
            }
        }
    }

    /**
     * Always finishes with RESULT_FIRST_USER and the current profile, even when nothing changed,
     * so the caller can refresh from the returned extra.
     */
    override fun onBackPressed() {
        val intent = Intent().apply {
            putExtra(PROFILE_TO_EDIT_EXTRA, Parcels.wrap(profileToEdit))
        }
        setResult(Activity.RESULT_FIRST_USER, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Every menu item is reported as handled; only home triggers the back flow.
        return true
    }

    override fun onError(error: Error?) {
        var message = error.getDescriptionOrDefault()
        // Without connectivity, the server's description is replaced by the no-internet string
        // when that string is available.
        if (!AppUtils.hasInternet()) {
            message = presenter?.loadString(getString(R.string.no_internet)) ?: message // Safe call
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The updated profile is stored first, so onBackPressed returns it to the caller.
     */
    override fun displayProfileUpdated(profile: ProfilesResponse.Profile?) {
        profileToEdit = profile
        Toast.makeText(this, presenter?.loadString(getString(R.string.profile_edited_key)), Toast.LENGTH_SHORT).show() // Safe call
        onBackPressed()
    }

    /**
     * Used both for the initial state and for loading. Passing true also enables the update
     * button, independent of checkIfCanEnableUpdateButton.
     */
    private fun setInputsEnabled(enabled: Boolean) {
        binding?.myAccountFormContainer?.fieldsContainer?.addressTiet?.isEnabled = enabled
        binding?.myAccountFormContainer?.fieldsContainer?.nameTiet?.isEnabled = enabled
        binding?.myAccountFormContainer?.fieldsContainer?.usernameTiet?.isEnabled = enabled
        binding?.myAccountFormContainer?.fieldsContainer?.addressTiet?.isEnabled = enabled
        binding?.myAccountFormContainer?.fieldsContainer?.genderSpinner?.isEnabled = enabled
        binding?.myAccountFormContainer?.fieldsContainer?.countrySpinner?.isEnabled = enabled
        binding?.myAccountFormContainer?.fieldsContainer?.birthDateInputLayout?.isEnabled = enabled
        binding?.myAccountFormContainer?.updateBt?.isEnabled = enabled
        binding?.changeImageBt?.isEnabled = enabled
    }

    /**
     * Builds the spinner items as the hint followed by the non-null labels in pair order, so a
     * spinner position maps to a genderPairs index by subtracting one.
     */
    private fun setupGenderDropdown(genderPairs: List<Pair<String, String?>>?) {
        val defaultGenderText = presenter?.loadString(getString(R.string.gender_key))
        val items = mutableListOf<String>()

        // Index 0 always holds the gender hint, which getSelectedGenderKey relies on.
        items.add(defaultGenderText ?: "")

        genderPairs?.mapNotNull { it.second }?.let { secondItem ->
            items.addAll(secondItem)
        }

        val genderAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            items
        )
        genderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        binding?.myAccountFormContainer?.fieldsContainer?.genderSpinner?.adapter = genderAdapter

        binding?.myAccountFormContainer?.fieldsContainer?.genderSpinner?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // FormUtils receives the hint text, so the hint entry at position 0 can be
                    // handled apart from real choices.
                    FormUtils.handleSpinnerSelectionWithDefault(parent, position, defaultGenderText)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    companion object {
        /**
         * Key for the profile in both the launching intent and the result intent.
         */
        const val PROFILE_TO_EDIT_EXTRA = "PROFILE_TO_EDIT_EXTRA"
    }

    /**
     * DatePicker months are zero-based, hence the + 1. Example: year 2000, month 0, day 5 gives
     * "2000/1/5", with no zero padding.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        binding?.myAccountFormContainer?.fieldsContainer?.birthDate?.setText(
            String.format("%d/%d/%d", year, month + 1, dayOfMonth)
        )
    }

    /**
     * A radio change re-runs the same enablement check as the text fields.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        checkIfCanEnableUpdateButton()
    }

    /**
     * Country changes pass the country label as the hint for FormUtils, then re-check the update
     * button.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        FormUtils.handleSpinnerSelectionWithDefault(
            adapterView,
            position,
            presenter?.loadString(getString(R.string.country_key)) // Safe call
        )
        checkIfCanEnableUpdateButton()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

}
