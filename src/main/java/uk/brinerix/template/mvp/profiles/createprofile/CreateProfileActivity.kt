/*
 * Runs the screen for creating a new profile or, when the launching intent carries a profile,
 * editing that profile's image. onCreate decides the mode, builds the presenter and, in create
 * mode only, asks it for avatars; onAvatars then picks one at random as the default picture.
 * Tapping the picture opens ChangeProfileActivity, and onActivityResult stores either a chosen
 * avatar or a resized photo written to a file. The confirm handler reads that shared state
 * (avatarSelected, avatarName, profileImageFile, occurredImageChange) to build multipart request
 * bodies and call the presenter. The presenter reports back through displayLoading, onError and
 * onProfileCreated.
 */
package uk.brinerix.template.mvp.profiles.createprofile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.jakewharton.rxbinding.widget.RxTextView
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlin.math.floor

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.databinding.ActivityCreateProfileNewBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.changeprofileimage.ChangeProfileActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.ValidationUtils

class CreateProfileActivity : BaseActivity(), View.OnClickListener, CreateProfileView {

    private var binding: ActivityCreateProfileNewBinding? = null

    private var presenter: CreateProfilePresenter? = null
    private var progressDialog: AlertDialog? = null
    /**
     * True only when the intent held ARG_PROFILE_TO_EDIT; it switches the title, the button text,
     * the visible fields and which presenter call confirm makes.
     */
    private var editMode: Boolean = false
    /**
     * Read once in onCreate from the presenter's app settings; it controls whether the email and
     * password fields are shown and sent.
     */
    private var supportsProfilesWithCredentials: Boolean = false

    private val textMediaType: MediaType by lazy { "text/plain".toMediaType() }
    private val imageMediaType: MediaType by lazy { "image/png".toMediaType() }

    /**
     * Set only in edit mode; its id and name feed updateProfile, and its image URL is shown at
     * start.
     */
    private var profileToEdit: ProfilesResponse.Profile? = null
    /**
     * The avatar returned from ChangeProfileActivity; when no photo file is present, it is sent as
     * the new image.
     */
    private var avatarSelected: AvatarsResponse.Avatar? = null

    /**
     * Filled either by the random pick in onAvatars or by a chosen avatar, so confirm in create
     * mode can send an avatar even when the user never opened the picker.
     */
    private var avatarName: String? = null
    private var avatarUrl: String? = null

    /**
     * Set only after a photo has been decoded, resized and written to disk; if it is non-null, the
     * photo takes precedence over any avatar on confirm.
     */
    private var profileImageFile: File? = null

    /**
     * Set when either kind of new image comes back; in edit mode confirm refuses to send anything
     * until it is true.
     */
    private var occurredImageChange: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        binding = DataBindingUtil.setContentView<ActivityCreateProfileNewBinding>(this, R.layout.activity_create_profile_new)

        setupActionBar(binding!!.toolbar)
        setToolbarContentDescription(binding!!.toolbar, getString(R.string.appium_create_profile_page_title), false)

        // A profile extra is what puts the screen in edit mode; without it the screen creates a
        // profile.
        if (intent.extras?.containsKey(ARG_PROFILE_TO_EDIT) == true) {
            profileToEdit = Parcels.unwrap<ProfilesResponse.Profile>(intent.extras?.getParcelable<Parcelable>(ARG_PROFILE_TO_EDIT))
            editMode = true
        }

        presenter = CreateProfilePresenter(this, CrmRepositoryImpl())

        // The settings come from the presenter, so the presenter must be built before this line
        // and before loadViewStyles, which also uses it.
        val appSettings: AppSettingsResponse.Data? = presenter!!.appSettings
        supportsProfilesWithCredentials = appSettings?.userConfigurations?.supportsProfilesWithLogin() ?: false

        loadViewStyles()

        // Avatars are fetched only when creating; in edit mode the existing profile image, loaded
        // in loadViewStyles, is shown instead.
        if (!editMode) {
            presenter!!.loadAvatars()
        }

        binding!!.confirmBt.setOnClickListener(this)
        binding!!.profileIv.setOnClickListener(this)

        // Typing in a field hides its error label again, so an error stays visible only until the
        // user edits that field.
        RxTextView.textChanges(binding!!.usernameTiet).subscribe { binding!!.usernameError.visibility = View.INVISIBLE }

        RxTextView.textChanges(binding!!.passwordTiet)
            .subscribe { binding!!.passwordError.visibility = View.INVISIBLE }

        // The keyboard's Done action on the password field acts like a tap on confirm.
        binding!!.passwordTiet.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding!!.confirmBt.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        // These visibilities are set after loadViewStyles, so when credentials are supported the
        // password field becomes visible again even in edit mode.
        if (supportsProfilesWithCredentials) {
            binding!!.emailTil.visibility = View.VISIBLE
            binding!!.emailError.visibility = View.VISIBLE
            binding!!.passwordTil.visibility = View.VISIBLE
            binding!!.passwordError.visibility = View.VISIBLE
        } else {
            binding!!.emailTil.visibility = View.GONE
            binding!!.emailError.visibility = View.GONE
            binding!!.passwordTil.visibility = View.GONE
            binding!!.passwordError.visibility = View.GONE
        }

        // Tablets use the horizontal background image and phones the vertical one, matching the
        // orientation forced at the start of onCreate.
        if (presenter!!.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    presenter!!.background?.horizontalImage?.urlHorizontal,
                    false
                )
            } else {
                ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    presenter!!.background?.verticalImage?.urlVertical,
                    false
                )
            }
        } else {
            binding!!.createProfileRl.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
        }
    }

    override fun onResume() {
        super.onResume()
        setToolbar()
    }

    private fun loadViewStyles() {
        // The dialog may be null if PopupUtils returns no builder; displayLoading then does
        // nothing.
        progressDialog = PopupUtils.getDialogProgressBar(this)?.create()

        binding!!.usernameTil.visibility = if (editMode) View.GONE else View.VISIBLE

        binding!!.passwordTil.visibility = if (editMode) View.GONE else View.VISIBLE

        // Each label is fetched through the presenter by a key taken from string resources, not
        // from the resource text itself.
        binding!!.usernameText = presenter!!.loadString(getString(R.string.name_key))
        binding!!.emailText = presenter!!.loadString(getString(R.string.username_key))
        binding!!.passwordText = presenter!!.loadString(getString(R.string.password_key))
        binding!!.confirmText =
            presenter!!.loadString(getString(if (editMode) R.string.save_key else R.string.confirm))

        // if we are editing a profile, load the image
        if (editMode) {
            val url = profileToEdit?.image?.imageUrl
            if (!url.isNullOrEmpty()) {
                Picasso.get().load(url).into(binding!!.profileIv)
            }
        }
    }

    private fun setToolbar() {
        if (supportActionBar == null) return

        // When the logo is shown, the title is cleared; otherwise the logo view is hidden and a
        // title is set to match the mode.
        val logoTitle: Boolean = presenter?.showLogoNavigation() == true
        if (logoTitle) {
            supportActionBar?.title = null
        } else {
            binding?.imageToolbar?.visibility = View.GONE
            supportActionBar?.title =
                presenter?.loadString(getString(if (editMode) R.string.change_image_key else R.string.create_profile_key))
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.confirm_bt, R.id.create_bt -> {

                // Collects validation failures so that all error labels are updated before the
                // handler decides whether to stop.
                var resetPasswordRequired = false
                // Validate inputs
                if (supportsProfilesWithCredentials && !ValidationUtils.isValid(binding?.emailTiet, 0)) {
                    binding?.emailErrorText = presenter?.loadString(getString(R.string.invalid_email_key))
                    binding?.usernameError?.visibility = View.VISIBLE
                    resetPasswordRequired = true
                }

                if (supportsProfilesWithCredentials && !ValidationUtils.isValid(binding?.passwordTiet, 2)) {
                    binding?.passwordErrorText = presenter?.loadString(getString(R.string.error))
                    binding?.passwordError?.visibility = View.VISIBLE
                    resetPasswordRequired = true
                }

                // Failed validation stops the request only in create mode; in edit mode the code
                // continues to the image checks.
                if (resetPasswordRequired && !editMode) {
                    return
                }

                // Edit mode sends an update only after a new image was picked; the photo file wins
                // over an avatar, and with neither nothing is sent.
                if (occurredImageChange && editMode) {
                    val name = profileToEdit?.name?.toRequestBody(textMediaType)
                    val email = presenter?.userInfo?.email?.toRequestBody(textMediaType)
                    val password = binding?.passwordTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)

                    if (profileImageFile != null) {
                        val file = profileImageFile
                        val requestFile = file!!.asRequestBody(imageMediaType)

                        val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
                        // A missing profile id is passed as -1.
                        presenter?.updateProfile(profileToEdit?.id ?: -1, name, email, body)
                    } else if (avatarSelected != null) {
                        val avatarName = avatarSelected?.name?.toRequestBody(textMediaType)
                        val profileName = profileToEdit?.name?.toRequestBody(textMediaType)

                        presenter?.updateProfile(
                            profileToEdit?.id ?: -1,
                            name,
                            profileName,
                            avatarName
                        )
                    }
                } else if (editMode) {
                    // Edit mode with no new image gives a toast asking for a different image and
                    // sends nothing.
                    Toast.makeText(
                        this,
                        presenter?.loadString(getString(R.string.choose_different_image_key)),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Create mode has three branches: photo file, then avatar from the picker,
                    // then the randomly preselected avatar name or no image at all.
                    val name = binding?.usernameTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)
                    // For text fields, trim drops leading and trailing characters whose code is at
                    // or below a space, so tabs and newlines are removed as well.
                    if (profileImageFile != null) {
                        val file = profileImageFile
                        val requestFile = file!!.asRequestBody(imageMediaType)

                        val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
                        val email = binding?.emailTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)
                        // The password is attached only when profiles with credentials are
                        // supported; otherwise null is passed.
                        val password = if (supportsProfilesWithCredentials) {
                            binding?.passwordTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)
                        } else {
                            null
                        }
                        presenter?.createProfile(name, email, password, body)
                    } else if (avatarSelected != null) {
                        val avatar = avatarSelected?.name?.toRequestBody(textMediaType)
                        val email = binding?.emailTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)

                        presenter?.createProfile(name, email, avatar)
                    } else {

                        // In this branch the email is also dropped when credentials are not
                        // supported, unlike the two branches above, which always send it.
                        val email: RequestBody? = if (supportsProfilesWithCredentials) {
                            binding?.emailTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)
                        } else {
                            null
                        }
                        val password: RequestBody? = if (supportsProfilesWithCredentials) {
                            binding?.passwordTiet?.text.toString().trim { it <= ' ' }.toRequestBody(textMediaType)
                        } else {
                            null
                        }
                        // avatarName here usually holds the random pick from onAvatars, which lets
                        // a new profile get a default avatar without the picker.
                        if (avatarName != null) {
                            val av = MultipartBody.Part.createFormData("avatar", avatarName ?: "")
                            presenter?.createProfile(name, email, password, av)
                        } else {
                            presenter?.createProfile(name, email, password, null)
                        }
                    }
                }
            }

            R.id.profile_iv -> {
                val changeProfileIntent = Intent(this, ChangeProfileActivity::class.java)
                // In edit mode the picker gets the whole profile; in create mode it gets the
                // current avatar URL under the avatar key.
                if (editMode) {
                    changeProfileIntent.putExtra(ARG_PROFILE_TO_EDIT, Parcels.wrap<ProfilesResponse.Profile>(profileToEdit))
                } else {
                    changeProfileIntent.putExtra("CHANGE_IMAGE_AVATAR_INTENT", Parcels.wrap(avatarUrl))
                }
                // Request code 200 is the one that onActivityResult checks before reading the
                // picker's result.
                startActivityForResult(changeProfileIntent, 200)
            }
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        if (progressDialog == null) return
        if (isLoading) {
            // The dialog cannot be dismissed by touch or back, so it stays until the presenter
            // reports that loading has finished.
            progressDialog!!.apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        } else {
            // hide keeps the same dialog instance so that it can be shown again on the next
            // request.
            progressDialog!!.hide()
        }
    }

    override fun onError(error: Error?) {
        // The error description is used by default, but without a connection a localized
        // no-internet message replaces it.
        var msg = error.getDescriptionOrDefault()
        if (!AppUtils.hasInternet()) {
            presenter?.loadString(getString(R.string.no_internet))?.let { msg = it }
        }

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onProfileCreated() {
        Toast.makeText(
            this,
            presenter?.loadString(getString(if (editMode) R.string.profile_edited_key else R.string.profile_created_key)),
            Toast.LENGTH_SHORT
        )
            .show()

        // After an edit, RESULT_OK tells the caller to refresh before this screen closes; after a
        // create, the screen simply goes back.
        if (editMode) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onAvatars(avatarList: List<AvatarsResponse.Avatar>) {
        // The random value lies in 0..9 and is then wrapped to the list size; for example, 7 with
        // 3 avatars picks index 1. At least one avatar is needed, because the modulo divides by
        // the size.
        val position = floor(Math.random() * 10).toInt() % avatarList.size
        avatarName = avatarList[position].name
        val url: String = avatarList[position].url
        // URLs that contain "avatar" are treated as file names under the avatars path, one level
        // above the API base URL; other URLs are used as given.
        avatarUrl = if (url.contains("avatar")) {
            ApiUtils.getBaseUrl() + "../avatars/$url"
        } else {
            url
        }
        Picasso.get().load(avatarUrl).into(binding?.profileIv)
    }

    override fun displayAvatarLoading(isLoading: Boolean) {
        displayLoading(isLoading)
    }

    override fun onErrorLoadingAvatars() {
        Log.w(TAG, "onErrorLoadingAvatars: Error loading avatars")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are read only when the result is OK and the request code is 200; other results
        // are ignored.
        val extras = data?.extras
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                if (data != null && extras != null && extras.containsKey("CHANGE_IMAGE_AVATAR_INTENT")) {
                    avatarSelected = Parcels.unwrap<AvatarsResponse.Avatar>(extras.getParcelable<Parcelable>("CHANGE_IMAGE_AVATAR_INTENT"))
                    // The avatar URL is resolved the same way as in onAvatars, but by checking
                    // whether it parses as a relative URI, so "a.png" becomes base +
                    // "../avatars/a.png".
                    if (avatarSelected != null) {
                        ImageUtils.setAvatarImage(binding?.profileIv, avatarSelected?.url)
                        avatarUrl = avatarSelected?.url
                        avatarUrl =
                            if (avatarUrl?.let { url -> Uri.parse(url) }?.isRelative == true) {
                                ApiUtils.getBaseUrl() + "../avatars/$avatarUrl"
                            } else {
                                avatarUrl
                            }
                        // Updating avatarName makes create mode's fallback branch use the chosen
                        // avatar.
                        avatarName = avatarSelected?.name
                        occurredImageChange = true
                    }
                } else if (data != null && extras != null && extras.containsKey("CHANGE_IMAGE_URI_INTENT")) {
                    // A photo from the picker arrives as a content URI and is decoded through the
                    // content resolver; if decoding fails, a toast is shown and the earlier image
                    // state is kept.
                    val nextUri = Parcels.unwrap<Uri>(extras.getParcelable<Parcelable>("CHANGE_IMAGE_URI_INTENT"))
                    val bitmap = try {
                        MediaStore.Images.Media.getBitmap(this.contentResolver, nextUri)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }

                    if (bitmap == null) {
                        Toast.makeText(
                            this,
                            presenter?.loadString(getString(R.string.error_occurred_key)),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    // The bitmap is stretched to the configured profile size without filtering, so
                    // the image shown and the file uploaded have the same dimensions.
                    val resizedBitmap =
                        Bitmap.createScaledBitmap(
                            bitmap,
                            LocalConfigUtils.getProfileImageWidthPx(),
                            LocalConfigUtils.getProfileImageHeightPx(),
                            false
                        )
                    binding?.profileIv?.setImageBitmap(resizedBitmap)
                    // A null result from the file write leaves profileImageFile null, so confirm
                    // falls back to the avatar branches.
                    profileImageFile = convertBitmapToFile(resizedBitmap)
                    occurredImageChange = true
                }
            }
        }
    }

    private fun convertBitmapToFile(bitmap: Bitmap?): File? {
        // Every call writes to the same "temp.png" in app storage, so each new photo replaces the
        // one before it.
        val f = File(filesDir, "temp.png")
        return try {
            val out: OutputStream = FileOutputStream(f)
            // A null bitmap writes nothing, yet the empty file is still returned.
            bitmap?.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            f
        } catch (e: Exception) {
            Log.e(this::class.java.simpleName, "Error writing bitmap", e)
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is detached after the activity is destroyed, so callbacks arriving later
        // should not reach this view.
        presenter?.detach()
    }

    companion object {
        private val TAG: String = "CreateProfileActivity"
        const val ARG_PROFILE_TO_EDIT = "ARG_PROFILE_TO_EDIT"
    }
}
