package uk.brinerix.template.mvp.profiles.selectprofile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ProfileAdapter
import uk.brinerix.template.databinding.ActivitySelectProfileBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.createprofile.CreateProfileActivity
import uk.brinerix.template.mvp.profiles.editprofile.EditProfileActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenPresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

/**
 * Select Profile Page
 * Lets the user select which profile he wants to watch with.
 */
class SelectProfileActivity : BaseActivity(), SelectProfileView, ProfileAdapter.OnProfileClickedListener, View.OnClickListener {

    companion object {
        //region Constants

        const val ARG_REQUIRE_SELECTION = "ARG_REQUIRE_SELECTION"

        const val ARG_FROM_MY_ACCOUNT_TO_EDIT = "ARG_FROM_MY_ACCOUNT_TO_EDIT"

        //endregion

    }

    //region Variables

    private var binding: ActivitySelectProfileBinding? = null

    private var presenter: SelectProfilePresenter? = null
    private var progressDialog: LoadingProgressDialog? = null

    private var requireProfileSelection = false
    private var fromMyAccount = false

    //endregion

    //region Life Cycle Methods

    /**
     * onCreate
     *
     * Prepare the screen disposition, set selectable layout buttons, set the listeners and
     * start all UI processes
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        //region Get Arguments
        if (intent.extras != null) {

            val bundle = intent.extras
            // ARG_FROM_MY_ACCOUNT_TO_EDIT is read only when ARG_REQUIRE_SELECTION is present;
            // otherwise both flags stay false. A missing key reads as false.
            if (bundle!!.containsKey(ARG_REQUIRE_SELECTION)) {
                requireProfileSelection = bundle.getBoolean(ARG_REQUIRE_SELECTION)
                fromMyAccount = bundle.getBoolean(ARG_FROM_MY_ACCOUNT_TO_EDIT)
            }
        }
        //endregion
        val binding: ActivitySelectProfileBinding = DataBindingUtil.setContentView(this, R.layout.activity_select_profile)
        this.binding = binding

        setupActionBar(binding.toolbar)
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        // When a selection is required there is no Up button, so leaving the screen goes through
        // onBackPressed, which blocks it.
        supportActionBar?.setDisplayHomeAsUpEnabled(!requireProfileSelection)

        presenter = SelectProfilePresenter(this, CrmRepositoryImpl())

        // Tablets use the horizontal image and phones the vertical one. Without a background
        // image, the presenter's background colour fills the root layout.
        if (presenter!!.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(binding.backgroundLayout.backgroundIv, presenter?.background?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding.backgroundLayout.backgroundIv, presenter?.background?.verticalImage?.urlVertical, false)
            }

        } else {
            binding.selectProfileRl.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
        }

        loadViewStyles()

        binding.logoutBt.setOnClickListener(this)
        if (presenter?.isBackgroundImage == true) {
            ImageUtils.setImage(binding.backgroundLayout.backgroundIv,
                    if (App.isTablet) presenter?.background?.horizontalImage?.urlHorizontal else presenter?.background?.verticalImage?.urlVertical, false)
        } else {
            binding.selectProfileRl.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
        }
    }

    override fun onResume() {
        super.onResume()

        // In the logo branch below, setTitle(null) clears this title again, and the text is shown
        // in titleTv instead.
        title = presenter?.loadString(getString(R.string.select_profile_key))

        if (presenter != null && presenter!!.showLogoNavigation()) {
            setTitle(null)
            ImageUtils.setImage(
                    binding?.imageToolbar,
                    presenter?.appSettings?.logoImage?.url
            )

            // The title TextView is shown together with the logo
            binding?.titleTv?.visibility = View.VISIBLE
            binding?.titleTv?.text = presenter?.loadString(getString(R.string.select_profile_key))

        } else {
            binding?.titleTv?.visibility = View.GONE
            binding?.imageToolbar?.visibility = View.GONE
            title = presenter?.loadString(getString(R.string.select_profile_key))
        }
        setToolbarContentDescription(binding?.toolbar, getString(R.string.appium_select_profile_page_title), false)

        // Profiles are reloaded on every resume, so the list also refreshes after returning from
        // the create or edit screens.
        presenter?.loadProfiles()

    }

    override fun onBackPressed() {

        // While a selection is required, back shows the select-profile prompt instead of closing
        // the screen.
        if (requireProfileSelection) {
            Toast.makeText(this, presenter?.loadString(getString(R.string.select_profile_key)), Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    //endregion

    //region View Methods

    /**
     * Load Views Styles
     * - Load Text labels according the selected language
     * - Apply styles and manage elements positions
     */
    private fun loadViewStyles() {

        /** Init Loading Progress Dialog */
        progressDialog = LoadingProgressDialog(this)
        binding?.let { binding ->
            binding.logoutText = presenter?.loadString(getString(R.string.sign_out_key))
        }

        // A null transformation method shows the sign-out label exactly as loaded, without the
        // button's text transformation.
        binding?.logoutBt?.transformationMethod = null
        if (App.isTablet) {
            // The safe cast means the centre rule is applied only when the list sits in a
            // RelativeLayout.
            val params = binding?.profilesRv?.layoutParams as? RelativeLayout.LayoutParams
            params?.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            binding?.profilesRv?.layoutParams = params
        }
    }

    /**
     * onClick
     *
     * Called when elements from the view are clicked.
     * @param view View
     */
    override fun onClick(view: View) {
        presenter?.logout()
    }

    /**
     * Display Loading
     *
     * Display loading to the user while the called process is running
     * @param isLoading Boolean
     */
    override fun displayLoading(isLoading: Boolean) {
        // The dialog is touched only while the activity is alive, because showing a dialog on a
        // finishing or destroyed activity fails.
        if (progressDialog != null && !this.isFinishing && !this.isDestroyed) {
            if (isLoading) {
                if (progressDialog?.isShowing() == false) progressDialog?.show()
            } else progressDialog?.dismiss()
        }
    }

    /**
     * On Error
     *
     * Show a Toast with the message error retrieved from the request
     * @param error Error
     */
    override fun onError(error: Error?) {
        var msg = error.getDescriptionOrDefault()
        // With no connection, the no-internet text replaces the error description, but only when
        // that string loads as non-null.
        if (!AppUtils.hasInternet()) {
            presenter?.let {
                it.loadString(getString(R.string.no_internet))?.let { noInternetText ->
                    msg = noInternetText
                }
            }
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    //endregion

    //region ProfileAdapter Methods

    /**
     * Display Profiles
     *
     * Display the registered profiles according the max profile size.
     * Show the "Add" button when the list size does not met the max profile number.
     * @param profiles List<ProfilesResponse.Profile>
     */
    override fun displayProfiles(profiles: List<ProfilesResponse.Profile>) {

        val newList = profiles.toMutableList()
        //resources.getInteger() returns which column number we should use in view depending on value of column number defined in values folder
        var columnNumber = resources.getInteger(R.integer.profile_list_num_columns)
        // An "Add" tile is appended while below the maximum. With maxProfiles 5 and 3 profiles,
        // the list holds 4 items. With no presenter the limit is -1, so no tile is added.
        if (newList.size < (presenter?.maxProfiles ?: -1)) {
            newList.add(ProfilesResponse.Profile(
                    presenter?.loadString(getString(R.string.add_profile_key)),
                    getString(R.string.appium_select_profile_profile_name)))
        }

        // The adapter is created once. Later calls only replace its items.
        if (binding?.profilesRv?.adapter == null) {
            val adapter = ProfileAdapter(this, columnNumber, false, fromMyAccount)
            binding?.profilesRv?.adapter = adapter
        }

        // Fewer items than columns shrinks the span count to the item count, so 2 items with 4
        // columns use 2 spans.
        binding?.profilesRv?.layoutManager = if (newList.size < columnNumber) {
            GridLayoutManager(this, newList.size, RecyclerView.VERTICAL, false)
        } else {
             GridLayoutManager(this, columnNumber, RecyclerView.VERTICAL, false)
        }


        (binding?.profilesRv?.adapter as? ProfileAdapter)?.setItems(newList)
    }

    //endregion

    /**
     * Logout
     *
     * Restarts the app once the user has logged out.
     */
    override fun onLogout() {
        AppUtils.restartApp(this)
    }


    override fun onAccountInfoSuccessful(isLanguageUpdateRequired: Boolean) {
        closeAllActivity(isLanguageUpdateRequired)
    }

    override fun onAccountInfoError() {
        Toast.makeText(
                this,
                presenter?.loadString(getString(R.string.error_occurred_key)),
                Toast.LENGTH_SHORT
        ).show()
    }

    override fun displayLoadingAccountInfo(isLoading: Boolean) {
        if (isLoading) {
            progressDialog?.show()
        } else {
            progressDialog?.hide()
        }
    }

    //region Profile Clicked Methods

    /**
     * On Edit Clicked
     *
     * Open the edit profile page
     * @param profile Profile
     */
    override fun onEditClicked(profile: ProfilesResponse.Profile?) {
        val intent = Intent(this, EditProfileActivity::class.java)
        intent.putExtra("ARG_PROFILE", Parcels.wrap(profile))
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 comes from onEditClicked. Result code 2 with an ARG_PROFILE extra makes
        // the returned profile the active one.
        if (requestCode == 1 && resultCode == 2) {
            data?.extras?.let { data ->
                if (data.containsKey("ARG_PROFILE")) {
                    val profile = data.getParcelable<Parcelable>("ARG_PROFILE")
                    val castedProfile : ProfilesResponse.Profile? = Parcels.unwrap(profile)
                    onProfileSelected(castedProfile)
                }
            }
        }
    }

    /**
     * On Add Clicked
     *
     * Open the add profile page. It's displayed only when the list number does not reach the
     * maximum number of profiles allowed.
     */
    override fun onAddClicked() {
        startActivity(Intent(this, CreateProfileActivity::class.java))
    }

    /**
     * On Profile Selected
     *
     * Updates the selected profile when the user chooses a profile as active profile.
     */
    override fun onProfileSelected(profile: ProfilesResponse.Profile?) {
        // A null profile is ignored and no update is requested.
        if (profile != null) {
            presenter?.updateSelectedProfile(profile)
        }
    }

    private fun closeAllActivity(isLanguageUpdateRequired: Boolean) {
        val callback = Runnable { onFinishSettings() }

        // When the language changed, the update flag is set and configs are reloaded before
        // finishing. Otherwise the screen finishes at once.
        if (isLanguageUpdateRequired) {
            SharedPreferencesUtils.setOnLanguageUpdateRequest(true)
            SplashScreenPresenter(this).loadConfigs(callback)
        } else callback.run()
    }

    override fun onPause() {
        super.onPause()
        // The dialog is dismissed on pause, so it is not left showing while the activity is in the
        // background.
        if (progressDialog != null && progressDialog?.isShowing() == true) {
            progressDialog?.dismiss()
        }
    }

    //endregion

    private fun onFinishSettings() {
        // super.finish() calls the base finish directly, bypassing any override of finish in this
        // class.
        super.finish()
    }

}
