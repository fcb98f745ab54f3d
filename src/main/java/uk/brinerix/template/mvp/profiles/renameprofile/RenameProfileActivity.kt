/*
 * Screen for renaming a profile: it reads the profile passed in the launch intent, shows it
 * through data binding, and on save sends the trimmed new name to RenameProfilePresenter. The
 * presenter reports back through RenameProfileView: displayLoading toggles the progress dialog,
 * onError shows a toast, and onProfileChanged updates the bound profile, opens EditProfileActivity
 * with it and closes this screen. UI text is fetched through the presenter by key, so the
 * presenter is created before loadViewStyles runs, because the labels are read from it.
 */
package uk.brinerix.template.mvp.profiles.renameprofile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityRenameProfileBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.editprofile.EditProfileActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

class RenameProfileActivity : BaseActivity(), View.OnClickListener, RenameProfileView {

    companion object {
        const val ARG_PROFILE = "ARG_PROFILE"
    }

    private var binding: ActivityRenameProfileBinding? = null
    private var progressDialog: LoadingProgressDialog? = null
    private var presenter: RenameProfilePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets are held in landscape and phones in portrait, each still allowed to flip by
        // sensor.
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        val extras: Bundle? = intent.extras

        if (LocalConfigUtils.useXAsBack()) supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        binding = DataBindingUtil.setContentView<ActivityRenameProfileBinding>(this, R.layout.activity_rename_profile)
        binding?.let {
            setupActionBar(it.toolbar)

            presenter = RenameProfilePresenter(this, CrmRepositoryImpl())
            // If the extra is missing, binding.profile stays unset, its id is null on save, and
            // the presenter then sends -1.
            if (extras != null && extras.containsKey(ARG_PROFILE))
                it.profile = Parcels.unwrap(extras.getParcelable(ARG_PROFILE))

            loadViewStyles()

            it.saveBt.setOnClickListener(this)

            // Tablets use the background's horizontal URL and phones the vertical one; a missing
            // image passes null rather than falling back to the colour branch.
            if (presenter != null && presenter!!.isBackgroundImage) {
                if (App.isTablet) {
                    ImageUtils.setImage(it.backgroundLayout.backgroundIv, if (presenter?.background != null && presenter!!.background!!.horizontalImage != null) presenter!!.background!!.horizontalImage.urlHorizontal else null, false)
                } else {
                    ImageUtils.setImage(it.backgroundLayout.backgroundIv, if (presenter?.background != null && presenter!!.background!!.verticalImage != null) presenter!!.background!!.verticalImage.urlVertical else null, false)
                }
            } else {
                it.renameRl.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Set in onResume rather than onCreate, so the title is looked up again each time the
        // screen comes back to the front.
        title = presenter?.loadString(getString(R.string.rename_profile_key))
    }

    private fun loadViewStyles() {
        progressDialog = LoadingProgressDialog(this)
        binding?.let {
            it.saveText = presenter?.loadString(getString(R.string.save_key))
            it.profileNameText = presenter?.loadString(getString(R.string.profile_name_key))
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.save_bt -> {
                // The trim drops every leading and trailing character with a code up to a space,
                // control characters included.
                val profileName = binding?.profileNameTiet?.text.toString().trim { it <= ' ' }

                // An unchanged name sends no request; for example, with the profile named "Kids",
                // input "  Kids " trims to "Kids" and only the toast is shown.
                if (profileName != binding?.profile?.name) {
                    val requestBody = profileName.toRequestBody("text/plain".toMediaType())
                    // The email part is sent only when the selected profile has an email;
                    // otherwise the presenter gets null for it.
                    val accountEmail = if (presenter?.selectedProfile?.email != null) presenter!!.selectedProfile!!.email.toRequestBody("text/plain".toMediaType()) else null
                    presenter?.changeProfileName(binding?.profile?.id, requestBody, accountEmail)
                } else {
                    Toast.makeText(this, presenter?.loadString(getString(R.string.name_has_to_be_different_key)), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun displayLoading(display: Boolean) {
        // The dialog is created in loadViewStyles; before that, loading requests are ignored.
        if (progressDialog == null) return

        if (display)
            progressDialog?.show()
        else
            progressDialog?.hide()
    }

    override fun onError(error: Error?) {
        // Without internet, the no-internet text is shown, falling back to the error's own
        // description if that lookup gives null.
        val description = if (!AppUtils.hasInternet()) presenter?.loadString(getString(R.string.no_internet))
                ?: error.getDescriptionOrDefault() else error.getDescriptionOrDefault()

        Toast.makeText(this, description, Toast.LENGTH_SHORT).show()
    }

    override fun onProfileChanged() {
        Toast.makeText(this, presenter?.loadString(getString(R.string.profile_edited_key)), Toast.LENGTH_SHORT).show()

        // The rename call returns no profile, so the bound copy takes the name from the text
        // field.
        binding?.profile?.name = binding?.profileNameTiet?.text.toString().trim { it <= ' ' }
        // Only when the renamed profile is the selected one does the presenter's stored
        // selected-profile name change too.
        if (binding?.profile?.id == presenter?.selectedProfileId) {
            presenter?.renameSelectedProfileName(binding?.profile?.name)
        }

        val profile = Intent(this, EditProfileActivity::class.java)
        profile.putExtra(ARG_PROFILE, Parcels.wrap(binding?.profile))
        startActivity(profile)

        finish()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity is destroyed, and detaching afterwards means
        // later presenter results no longer reach this screen.
        progressDialog?.dismiss()
        super.onDestroy()
        presenter?.detach()
    }
}
