/*
 * Lets the user view and change one profile's parental control setting: a switch turns the control
 * on or off, and a list of age ratings picks its level. The presenter loads the account data and
 * age ratings, and displayGotAgeRatings fills the list and stores the account's current setting as
 * a baseline. Each edit of the switch or list compares the screen with that baseline to decide
 * whether the save menu item shows. Saving opens a PIN popup; an entered PIN either sends the new
 * setting or, if nothing differs, only checks the PIN. Dismissing the popup with no pending change
 * closes the screen.
 */
package uk.brinerix.template.mvp.settings.parentalcontrols

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.PopupWindow
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ParentalControlAdapter
import uk.brinerix.template.databinding.ActivityParentalControlsBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.CreatePinParentalControlAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AgeRating
import uk.brinerix.template.models.dto.AgeRatingsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.settings.changeinfo.changepassword.ChangePasswordOrPinOrPinActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

class ParentalControlsActivity : BaseActivity(), ParentalControlsView, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
    CompoundButton.OnCheckedChangeListener, ParentalControlAdapter.OnParentalControlClickedListener,
    PopupUtils.ParentalPinPopupCallbacks {

    /**
     * Built on first use, which happens in onCreate when no profile is passed in the intent, or at
     * the first load call otherwise.
     */
    private val presenter: ParentalControlsPresenter by lazy {
        ParentalControlsPresenter(this, CmsRepositoryImpl())
    }

    private var binding: ActivityParentalControlsBinding? = null

    private var popupWindow: PopupWindow? = null
    private var progressDialog: LoadingProgressDialog? = null
    private var profileToEdit: ProfilesResponse.Profile? = null
    /**
     * Baseline from the last load, used to tell whether the screen has unsaved changes; it stays
     * null until displayGotAgeRatings runs, so the comparisons treat a missing value as off or
     * absent.
     */
    private var defaultUserParentalControl: AccountInfoResponse.ParentalControls? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        if (LocalConfigUtils.useXAsBack())
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_parental_controls)
        val bundle = intent.extras
        // A profile passed under ARG_PROFILE wins; otherwise the presenter's selected profile is
        // used, which may be null.
        profileToEdit = if (bundle != null && bundle.containsKey("ARG_PROFILE")) Parcels.unwrap(bundle.getParcelable("ARG_PROFILE")) else presenter.selectedProfile
        setupActionBar(binding?.toolbar!!)

        setToolbarContentDescription(binding?.toolbar!!, getString(R.string.appium_parental_control_page_title), false)
        loadViewStyles()
        presenter.loadParentalControls(profileToEdit)
        binding?.changePinBt?.setOnClickListener(this)
        binding?.resetPinBt?.setOnClickListener(this)
        binding?.statusSwitch?.setOnCheckedChangeListener(this)

        // The tablet uses the horizontal image and the phone the vertical one, matching the
        // landscape or portrait lock set above.
        if (presenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(binding?.backgroundLayout!!.backgroundIv, presenter.getBackground()?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding?.backgroundLayout!!.backgroundIv, presenter.getBackground()?.verticalImage?.urlVertical, false)
            }
        } else binding?.parentalControlsRl?.setBackgroundColor(presenter.backgroundColor)
    }

    /**
     * The save item is added only while the switch or selected rating differs from the baseline;
     * each invalidateOptionsMenu call makes Android run this again.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (!isViewInDefaultParentalControlState()) {
            menuInflater.inflate(R.menu.save, menu)
            val mi = menu.findItem(R.id.menu_save)
            mi.title = loadString(R.string.save_key)
            // MenuItem content descriptions are only available from API 26.
            if (android.os.Build.VERSION.SDK_INT >= 26) mi.contentDescription = getString(R.string.appium_parental_control_save_text)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        title = presenter.loadString(getString(R.string.my_account_parental_controls))
    }

    /**
     * Save does not send anything itself; the change is sent from onPinInserted once a PIN is
     * entered.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            displayPinPopup()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed here so it does not outlive the activity, and the presenter is
        // detached from this view.
        progressDialog?.dismiss()
        presenter.detach()
    }

    /**
     * Loads the texts of the views, the progress dialog and the visibility of the top buttons
     */
    private fun loadViewStyles() {
        binding?.resetPinText = loadStringOrEmpty(this, R.string.reset_pin_key)
        binding?.changePinText = loadStringOrEmpty(this, R.string.change_pin_key)
        binding?.statusText = loadStringOrEmpty(this, R.string.status_key)
        progressDialog = LoadingProgressDialog(this)
        // Runs before any data is loaded, so the top buttons follow the switch's initial layout
        // state until displayGotAgeRatings updates them.
        binding?.topButtonsContainer?.setVisible(binding?.statusSwitch?.isChecked == true)
    }

    /**
     * binding?.parentalControlsRv is a RecyclerView that is expected to contain a ParentalControlAdapter
     *
     * @return: the adapter of the Parental Controls List, or null if there is none
     */
    private fun getParentalControlAdapter(): ParentalControlAdapter? {
        return binding?.parentalControlsRv?.adapter as? ParentalControlAdapter
    }

    private fun hasSameSwitchState(): Boolean {
        // A missing enabled flag counts as off, matching how the switch is set on load.
        return (defaultUserParentalControl?.isEnabled == true) == (binding?.statusSwitch?.isChecked == true)
    }

    /**
     * Compares the selected rating id with the baseline's setting id; when both are null, for
     * example with no adapter and no baseline, they count as equal.
     */
    private fun hasSameParentalControlCode(): Boolean {
        return getParentalControlAdapter()?.selectedItem?.id == defaultUserParentalControl?.setting?.id
    }

    /**
     * Returns if the view is in the default Parental Control state
     *
     * @return: true if the view is in the default state and false if it's not
     */
    private fun isViewInDefaultParentalControlState(): Boolean {
        // While the switch is off, the selected rating is ignored. Example: baseline enabled with
        // setting id 3, user turns the switch off, hasSameSwitchState is false, so the view is not
        // default and save shows.
        if (binding?.statusSwitch?.isChecked == true) {
            return hasSameSwitchState() && hasSameParentalControlCode()
        } else return hasSameSwitchState()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.change_pin_bt -> {
                val intent = Intent(this, ChangePasswordOrPinOrPinActivity::class.java)
                intent.putExtra("CHANGE_PIN_ARG", true)
                startActivity(intent)
            }
            R.id.reset_pin_bt -> {
                // Uses the edited profile's token; a successful reset is reported through
                // onPinReset.
                presenter.resetPin(profileToEdit?.token)
            }
        }
    }

    override fun onRefresh() {
        presenter.loadParentalControls(profileToEdit)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Ratings are clickable only while the control is on, the save item is re-evaluated, and
        // the presenter is told the new state.
        getParentalControlAdapter()?.setClickable(isChecked)
        invalidateOptionsMenu()
        presenter.setParentalControlsActive(isChecked)
    }

    override fun displayLoading(isLoading: Boolean) {
        // Guards calls that arrive before loadViewStyles has created the dialog.
        if (progressDialog == null) return

        if (isLoading) progressDialog?.show()
        else progressDialog?.hide()
    }

    override fun onError(error: Error?) {
        // Without internet, the no-connection text replaces the error's own description.
        var msg: String = error.getDescriptionOrDefault().orEmpty()
        if (!AppUtils.hasInternet())
            msg = loadStringOrEmpty(this, R.string.no_internet)
        displayToastMessage(msg)
    }

    override fun displayGotAgeRatings(accountData: AccountInfoResponse.AccountData?, response: AgeRatingsResponse?, profile: ProfilesResponse.Profile?) {
        // A returned profile replaces the edited one, so later saves and reloads use it.
        profile?.let { profileToEdit = it }

        // The adapter and layout manager are created on the first load only and reused on refresh.
        if (binding?.parentalControlsRv?.adapter == null)
            binding?.parentalControlsRv?.adapter = ParentalControlAdapter(this)

        if (binding?.parentalControlsRv?.layoutManager == null)
            binding?.parentalControlsRv?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        getParentalControlAdapter()?.setItems(response?.data ?: emptyList())
        defaultUserParentalControl = accountData?.parentalControls


        // The top buttons hide only when the setting id is exactly 0; a missing baseline or
        // setting gives null, which is not 0, so they show.
        binding?.topButtonsContainer?.setVisible(defaultUserParentalControl?.setting?.id != 0)
        // -1 is passed when there is no setting id.
        getParentalControlAdapter()?.selectItem(defaultUserParentalControl?.setting?.id ?: -1)

        // If this changes the switch, onCheckedChanged fires too, updating list clickability and
        // telling the presenter.
        binding?.statusSwitch?.isChecked = defaultUserParentalControl?.isEnabled == true
        invalidateOptionsMenu()

        // A completed load closes any PIN popup still open.
        if (popupWindow?.isShowing == true) popupWindow?.dismiss()
    }

    override fun onPinReset() {
        var str = loadStringOrEmpty(this, R.string.email_was_sent_key)

        // The placeholder is replaced with the selected profile's email, or removed when there is
        // none.
        if (str.contains("{{EMAIL}}")) {
            str = str.replace("{{EMAIL}}", presenter.selectedProfile?.email ?: "")
        }
        displayToastMessage(str)
    }

    override fun onPinSetSuccessfully() {
        if (popupWindow?.isShowing == true)
            popupWindow?.dismiss()
        // Reloading refreshes the baseline, so the screen matches it again and the save item
        // disappears.
        presenter.loadParentalControls(profileToEdit)
    }

    override fun onPinSetError(message: String?) {
        displayToastMessage(message)
        if (popupWindow?.isShowing == true)
            popupWindow?.dismiss()
        // After the error toast the popup is reopened so the user can enter the PIN again.
        displayPinPopup()
    }

    override fun displayToastMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onAgeRatingClicked(ageRating: AgeRating?) {
        invalidateOptionsMenu()
    }

    /**
     * This method displays the pin popup that confirms the parental control changes
     */
    private fun displayPinPopup() {
        // The create hint is used only when the switch is on but the baseline was off, i.e. the
        // control is being turned on; every other case asks for the existing PIN.
        val hint = if (binding?.statusSwitch?.isChecked == true && !hasSameSwitchState()) R.string.create_pin_key else R.string.insert_pin_key
        popupWindow = PopupUtils.displayInsertPinPopup(this, loadStringOrEmpty(this, hint),
            loadStringOrEmpty(this, R.string.pin_key),
            loadStringOrEmpty(this, R.string.confirm),
            loadStringOrEmpty(this, R.string.cancel),
            loadStringOrEmpty(this, R.string.pin_length_wrong_key), this,
            ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(CreatePinParentalControlAccessibilityIDs.createAccessibilityIDs(this)))
    }

    /**
     * This method is called when the pin was introduced in the insert pin popup
     *
     * @param pin: the pin introduced
     */
    override fun onPinInserted(pin: String) {
        // Top buttons follow the switch as it stands when the PIN is entered.
        binding?.topButtonsContainer?.setVisible(binding?.statusSwitch?.isChecked == true)

        if (!isViewInDefaultParentalControlState()) {
            // Sends id 0 when the switch is off, when there is no adapter, or when no rating is
            // selected; otherwise sends the selected rating's id.
            val parentalId = if (binding?.statusSwitch?.isChecked == true && binding?.parentalControlsRv?.adapter != null) getParentalControlAdapter()?.selectedItem?.id ?: 0 else 0
            presenter.changeParentalControl(parentalId, pin, profileToEdit, null)
            // this will validate the auto play entitlements because the parental control has changed
            SharedPreferencesUtils.setValidateAutoplayEntitlements(true)
            // The parental PIN previously entered for autoplay is forgotten, so it must be entered
            // again under the new setting.
            AppUtils.setHasInsertedParentalPinForAutoPlay(false)
        } else presenter.checkParentalPin(pin, profileToEdit?.token)
    }

    /**
     * This method is called when the insert pin popup was dismissed
     */
    override fun onPopupDismiss() {
        // With unsaved changes the screen stays open; with none, cancelling the popup leaves the
        // screen.
        if (isViewInDefaultParentalControlState()) finish()
    }
}
