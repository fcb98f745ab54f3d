/*
 * Shows the profile passed in the launching intent, with a list of settings actions for it, and
 * hands data loading and network calls to EditProfilePresenter, which answers through the
 * EditProfileView callbacks. onCreate unwraps the profile and builds the presenter. Each onResume
 * asks the presenter for the item list, which comes back through displayProfileSettings. A tapped
 * item either confirms and deletes the profile, fetches account info to switch to it, or opens
 * another screen. ChangeInfoActivity is started for a result, so the profile it returns under
 * "PROFILE_TO_EDIT_EXTRA" replaces the shown one.
 */
package uk.brinerix.template.mvp.profiles.editprofile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.SettingsAdapter
import uk.brinerix.template.adapters.SettingsAdapter.OnSettingsItemClickListener
import uk.brinerix.template.databinding.ActivityEditProfileBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.ProfilesResponse.Profile
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.settings.changeinfo.ChangeInfoActivity
import uk.brinerix.template.mvp.settings.parentalcontrols.ParentalControlsActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

class EditProfileActivity : BaseActivity(), View.OnClickListener, EditProfileView, OnSettingsItemClickListener {

    private var binding: ActivityEditProfileBinding? = null
    private var presenter: EditProfilePresenter? = null
    private var progressDialog: LoadingProgressDialog? = null
    private var adapter: SettingsAdapter? = null
    /**
     * Set from the ARG_PROFILE extra or from a ChangeInfoActivity result; while null, onResume
     * requests no settings items.
     */
    private var profileToEdit: Profile? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets lock to sensor landscape and phones to sensor portrait.
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        val extras = intent.extras
        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit_profile)
        setupActionBar(binding?.toolbar)

        //init presenter
        presenter = EditProfilePresenter(this, CrmRepositoryImpl())

        // The profile is only read when the extra is present; otherwise the header container is
        // left without a profile.
        if (extras != null && extras.containsKey(ARG_PROFILE)) {
            profileToEdit = Parcels.unwrap(extras.getParcelable(ARG_PROFILE))
            // The content description always comes from a resource string, replacing whatever
            // value the parcel carried.
            profileToEdit?.nameContentDescription = getString(R.string.appium_edit_profile_primary_profile_name)
            binding?.myProfileDataContainer?.setProfile(profileToEdit)
        }

        // Must run after the presenter is created, because it reads localized strings through it
        // and creates the progress dialog.
        loadViewStyles()
        // With a background image, tablets use the horizontal URL and phones the vertical one;
        // otherwise the layout gets the shared BasePresenter background colour.
        if (presenter?.isBackgroundImage == true) {
            if (App.isTablet) {
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, presenter?.background?.verticalImage?.urlVertical, false)
            }
        } else {
            binding?.editProfileRl?.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
        }

    }


    override fun onResume() {
        super.onResume()
        // The title and the items are reloaded on every resume, so the list is rebuilt after
        // returning from a child screen.
        title = presenter?.loadString(getString(R.string.edit_profile_key))
        setToolbarContentDescription(binding?.toolbar, getString(R.string.appium_edit_profile_primary_page_title), false)
        // The id is passed so the presenter can compare it with the selected profile when choosing
        // which items to show.
        profileToEdit?.let { presenter?.loadProfileItems(it.id) }
    }

    /**
     * Initialize styles
     */
    private fun loadViewStyles() {
        // displayLoading does nothing until this dialog exists.
        progressDialog = LoadingProgressDialog(this)
        binding?.renameText = presenter?.loadString(getString(R.string.rename_key))
        binding?.changeImageText = presenter?.loadString(getString(R.string.change_image_key))
        binding?.deleteProfileText = presenter?.loadString(getString(R.string.delete_profile_key))
        binding?.myProfileDataContainer?.editButton?.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The profile is only replaced for EDIT_PROFILE_CODE results that carry the extra; the
        // result code itself is not consulted.
        if (data != null && data.extras != null && data.extras!!.containsKey("PROFILE_TO_EDIT_EXTRA")
                && requestCode == EDIT_PROFILE_CODE) {
            profileToEdit = Parcels.unwrap(data.extras!!.getParcelable("PROFILE_TO_EDIT_EXTRA"))
            profileToEdit?.nameContentDescription = getString(R.string.appium_edit_profile_primary_profile_name)
            binding?.myProfileDataContainer?.setProfile(profileToEdit)
        }
    }

    /***********************************************************
     **************** INTERFACE METHODS
     ***********************************************************/

    override fun displayLoading(isLoading: Boolean) {
        if (progressDialog == null) {
            return
        }
        if (isLoading) {
            progressDialog?.show()
        } else {
            // The dialog is hidden, not dismissed, so it can be shown again; onDestroy dismisses
            // it.
            progressDialog?.hide()
        }
    }

    override fun onError(error: Error?) {
        // This message is used unless the device has no connection, in which case the localized
        // no-internet text replaces it. If the presenter is null or returns null, the original
        // message is kept.
        var errorMessage = error.getDescriptionOrDefault()

        if (!AppUtils.hasInternet()) {
            //get "no internet" string
            errorMessage = presenter?.loadString(getString(R.string.no_internet)) ?: errorMessage
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onProfileDeleted() {
        Toast.makeText(this, presenter?.loadString(getString(R.string.profile_deleted_key)), Toast.LENGTH_SHORT).show()
        // The screen is closed after the toast so the deleted profile is no longer shown.
        super.onBackPressed()
    }

    override fun displayProfileSettings(items: List<SettingsItem>?) {
        // The adapter is built once, from a mutable copy of the items or an empty list; later
        // calls swap its items in place.
        if (adapter == null) {
            adapter = SettingsAdapter(items?.toMutableList() ?: mutableListOf(), this, true)
            binding?.editProfileRv?.adapter = adapter
        } else {
            adapter?.setItems(items)
        }
        // A fresh vertical layout manager is attached on every call.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding?.editProfileRv?.layoutManager = layoutManager
    }

    override fun onAccountInfoSuccessful(profile: Profile?) {
        // Only reached after the account-info request succeeds; the profile passed to
        // updateAccountInfo becomes the presenter's selected profile.
        presenter?.setSelectedProfile(profile)
    }


    override fun onProfile(profile: Profile?) {
        binding?.myProfileDataContainer?.setProfile(profile)
    }

    override fun onSettingsItemClicked(settingsItem: SettingsItem) {
        // Items with no target activity are handled as actions. For a switch item with a null
        // profileToEdit, control falls through to the type checks below.
        if(settingsItem.activity == null) {
            if(settingsItem.type == "STATIC_TYPE_DELETE_PROFILE") {
                // "{{PROFILE_NAME}}" is replaced with the profile name, or with an empty string
                // when there is none. On "yes", the profile currently bound to the header
                // container is deleted.
                PopupUtils.displayAlertDialog(this, presenter?.loadString(getString(R.string.delete_profile_are_you_sure_key))?.replace("{{PROFILE_NAME}}", profileToEdit?.name ?: ""),
                        presenter?.loadString(getString(R.string.yes_key)),
                        presenter?.loadString(getString(R.string.no_key)),
                        {
                            presenter?.deleteProfile(binding?.myProfileDataContainer?.profile)
                        }, null)
                return
            } else if(settingsItem.type == "STATIC_TYPE_SWITCH_PROFILE") {
                profileToEdit?.let {
                    presenter?.updateAccountInfo(it)
                    return
                }
            }
        }
        // Change-info is started for a result under EDIT_PROFILE_CODE so onActivityResult receives
        // the edited profile. Parental controls gets the profile under "ARG_PROFILE" with no
        // result expected. Any other item opens its own activity.
        if(settingsItem.type == "STATIC_TYPE_CHANGE_INFO") {
            val intent = Intent(this, ChangeInfoActivity::class.java)
            intent.putExtra("PROFILE_TO_EDIT_EXTRA", Parcels.wrap(profileToEdit))
            startActivityForResult(intent, EDIT_PROFILE_CODE)
        } else if(settingsItem.type == "STATIC_TYPE_PARENTAL_CONTROL") {
            val intent = Intent(this, ParentalControlsActivity::class.java)
            intent.putExtra("ARG_PROFILE", Parcels.wrap(profileToEdit))
            startActivity(intent)
        } else {
            startActivity(Intent(this, settingsItem.activity))
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity is torn down. The presenter is detached
        // afterwards, so callbacks that arrive later find no view.
        progressDialog?.dismiss()
        super.onDestroy()
        presenter?.detach()
    }

    override fun onClick(view: View) {

    }

    companion object {
        /**
         * The request code that onActivityResult matches for ChangeInfoActivity results.
         */
        const val EDIT_PROFILE_CODE = 1
        const val SWITCH_PROFILE_CODE = 2
        /**
         * The intent extra key the launching screen uses to pass the parcel-wrapped profile.
         */
        const val ARG_PROFILE = "ARG_PROFILE"
    }

}
