/*
 * Lets the user choose a new profile picture, either from a grid of avatars the presenter loads or
 * from a gallery or camera image. onCreate reads the profile, edit-mode flag and avatar image from
 * the intent extras, shows the current picture and asks the presenter for avatars, which arrive in
 * onAvatars. Picked images pass a size check, are rotated using EXIF or MediaStore orientation,
 * scaled to the configured profile size and written as a PNG in app storage. The done button
 * either sends an update through the presenter, finishing in onProfileEdited, or returns the
 * choice to the caller in the result intent.
 */
package uk.brinerix.template.mvp.profiles.changeprofileimage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.AvatarAdapter
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.databinding.ActivityChangeProfilePictureBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.widgets.decorators.ItemDecorator

/**
 * Serves as the presenter's view, as AvatarAdapter's tap listener and as the click handler for the
 * upload and done buttons.
 */
class ChangeProfileActivity : BaseActivity(),
    ChangeProfilePictureView,
    AvatarAdapter.OnAvatarSelectedListener, View.OnClickListener {

    /**
     * Assigned in onCreate and dereferenced with !! everywhere else, so no callback that touches
     * the views may run before setContentView.
     */
    private var binding: ActivityChangeProfilePictureBinding? = null
    /**
     * Created in onCreate and detached in onDestroy. It supplies localized strings through
     * loadString, background data, the avatar list and the profile update call.
     */
    private var presenter: ChangeProfilePicturePresenter? = null

    /**
     * Read from the ARG_PROFILE_TO_EDIT extra and replaced in onProfileEdited. Its id, name and
     * email fill the update request.
     */
    private var profileToEdit: ProfilesResponse.Profile? = null

    /**
     * The avatar tapped last. Accepting a gallery or camera image sets it back to null, so the
     * done button uses whichever choice came last.
     */
    private var avatarSelected: AvatarsResponse.Avatar? = null

    /**
     * The PNG produced by convertBitmapToFile, which returns null when writing fails. The done
     * button only uses it when no avatar is selected.
     */
    private var profileImageFile: File? = null
    /**
     * Points first at the picked content or cache image for the orientation lookup, then at the
     * written PNG, which is what the caller receives. Tapping an avatar clears it.
     */
    private var uriFile: Uri? = null

    /**
     * True means done sends the change to the server. False means done only hands the choice back
     * to the caller.
     */
    private var isEditMode: Boolean = false

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The sensor variants still allow a 180° flip within the locked landscape or portrait
        // orientation.
        if (App.isTablet) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        binding = DataBindingUtil.setContentView(this, R.layout.activity_change_profile_picture)
        setupActionBar(binding!!.toolbar)

        presenter = ChangeProfilePicturePresenter(this, CrmRepositoryImpl())

        // Get intent with Parcels
        val extras = intent.extras
        // These keys match the ones written back in onProfileEdited and in onClick.
        if (extras != null && extras.containsKey("ARG_PROFILE_TO_EDIT"))
            profileToEdit = Parcels.unwrap(extras.getParcelable("ARG_PROFILE_TO_EDIT"))
        if (extras != null && extras.containsKey(EDIT_MODE_INTENT))
            isEditMode = extras.getBoolean(EDIT_MODE_INTENT)

        // The avatar image is unwrapped as a String and is only shown when no profile was passed.
        val avatarImage = if (extras != null && extras.containsKey(CHANGE_IMAGE_AVATAR_INTENT)) Parcels.unwrap<String>(extras.getParcelable(CHANGE_IMAGE_AVATAR_INTENT)) else null

        binding!!.uploadBt.setOnClickListener(this)
        binding!!.doneBt.setOnClickListener(this)

        // The resource string acts as a key that the presenter resolves to the displayed text.
        binding!!.uploadText = presenter?.loadString(getString(R.string.upload_key))
        binding!!.doneText = presenter?.loadString(getString(R.string.rating_popup_confirm_button))

        // Get background image
        if (presenter!!.isBackgroundImage) {
            // Tablets get the horizontal background and phones the vertical one, matching the
            // orientation lock above.
            if (App.isTablet)
                ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    presenter?.background?.horizontalImage?.getUrlHorizontal(),
                    false
                )
            else
                ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    presenter?.background?.verticalImage?.getUrlVertical(),
                    false
                )
        } else
            binding!!.changeImageRl.setBackgroundColor(BasePresenter.getInstance().backgroundColor)

        // Show avatar if clicked from profile
        if (profileToEdit != null) {
            // A passed profile takes precedence over the avatar image extra.
            ImageUtils.setProfileImage(binding!!.profileIv, profileToEdit)
        }
        else if(avatarImage != null){
            Picasso.get().load(avatarImage).into(binding!!.profileIv)
        }

        displayIsLoadingAvatars(false)

        // The layout has just been inflated, so the adapter is normally unset and avatars are
        // requested on every creation.
        if(binding!!.avatarsRv.adapter == null)
            presenter!!.loadAvatars()
    }

    override
    fun onResume() {
        super.onResume()
        // Title and toolbar description are set again on each resume.
        title = presenter!!.loadString(getString(R.string.change_image_key))
        setToolbarContentDescription(binding!!.toolbar, getString(R.string.appium_change_profile_picture_page_title), false)
    }

    //region Avatars

    override
    /**
     * Waits for DimensionUtils to report the root view's size and passes its height to
     * AvatarAdapter. The span is the resource column count, capped by the list size and at least
     * 1. For example, 4 columns with 3 avatars gives a span of 3, and an empty list gives 1.
     */
    fun onAvatars(avatarList: List<AvatarsResponse.Avatar>) {
      DimensionUtils.getViewDimensions(binding?.rootView) { width, height ->
        val columns = resources.getInteger(R.integer.avatar_list_num_columns)

        if (binding!!.avatarsRv.adapter == null) {
          // The decoration is added only together with the first adapter, so repeated onAvatars
          // calls do not stack spacing.
          binding!!.avatarsRv.addItemDecoration(ItemDecorator(this, if(App.isTablet) 16 else 12, if(App.isTablet) 20 else 15, 4, true))

          binding!!.avatarsRv.adapter = AvatarAdapter(height.toInt(), this)
        }

        // An existing layout manager is kept unless the list is shorter than the column count, in
        // which case the grid is narrowed.
        if (binding!!.avatarsRv.layoutManager == null || avatarList.size < columns) {
          binding!!.avatarsRv.layoutManager = GridLayoutManager(this, maxOf(1, if(avatarList.size < columns) avatarList.size else columns), RecyclerView.VERTICAL, false)
        }

        val adapter = binding!!.avatarsRv.adapter as? AvatarAdapter
        adapter?.setItems(avatarList)
      }
    }

    override
    fun displayIsLoadingAvatars(isLoadingAvatars: Boolean) {
        binding!!.loadingAvatarsPb.visibility = if (isLoadingAvatars) View.VISIBLE else View.GONE
    }

    override
    fun onErrorLoadingAvatars() {
        // A failure is only logged. The grid stays empty and the user can still upload an image.
        Log.w(TAG, "onErrorLoadingAvatars: Error loading avatars")
    }

    //endregion

    override
    fun onError(error: uk.brinerix.template.models.dto.Error?) {
        Toast.makeText(this, error.getDescriptionOrDefault(), Toast.LENGTH_SHORT).show()
    }

    override
    /**
     * Called after a successful update. Shows the new picture, reports success and returns the
     * updated profile to the caller under the same key it came in with.
     */
    fun onProfileEdited(updatedProfile: ProfilesResponse.Profile?) {
        profileToEdit = updatedProfile
        ImageUtils.setProfileImage(binding!!.profileIv, profileToEdit)

        Toast.makeText(this, presenter!!.loadString(getString(R.string.profile_edited_key)), Toast.LENGTH_SHORT).show()

        // Return the edited profile to the caller
        val intent = Intent()
        intent.putExtra("ARG_PROFILE_TO_EDIT", Parcels.wrap(profileToEdit))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override
    fun onAvatarSelected(avatar: AvatarsResponse.Avatar) {
        avatarSelected = avatar
        // Only the uri is cleared. profileImageFile stays, but onClick checks avatarSelected
        // first.
        uriFile = null

        var avatarUrl = avatar?.url
        // Relative avatar names containing "avatar" are resolved against the API base url. For
        // example, "avatar_3.png" becomes base + "../avatars/avatar_3.png". Any other url is
        // loaded unchanged.
        if (avatar != null && avatarUrl != null && avatarUrl.contains("avatar"))
            avatarUrl = ApiUtils.getBaseUrl() + "../avatars/" + avatar.url

        Picasso.get()
            .load(avatarUrl)
            .into(binding!!.profileIv)
    }

    private val hasReadPermissions: Boolean
        get() {
            // Checked on every upload tap, so a permission granted later in settings takes effect
            // without restarting.
            return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        }

    override
    fun onClick(v: View) {
        if (v.id == R.id.upload_bt) {
            // Without permission, the popup is shown later from onRequestPermissionsResult once
            // access is granted.
            if (hasReadPermissions)
                displayCameraOrGalleryPopup()
            else
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    READ_EXTERNAL_STORAGE_PERMISSION_REQUEST)
        } else if (v.id == R.id.done_bt) { // If user picked an avatar
            // When neither an avatar nor an image file is set, the done tap does nothing.
            if (avatarSelected != null) {
                if (isEditMode) {
                    // Convert string values into request bodies
                    val fullName: RequestBody? = profileToEdit?.name?.let { it.toRequestBody(MEDIA_TYPE.toMediaType()) }
                    val email: RequestBody? = profileToEdit?.email?.let { it.toRequestBody(MEDIA_TYPE.toMediaType()) }
                    // The avatar is sent by its name, not its url, as a text/plain body.
                    val imageBody = avatarSelected!!.name?.let { it.toRequestBody(MEDIA_TYPE.toMediaType()) }

                    // A profile without an id is sent with -1.
                    presenter!!.updateProfile(profileToEdit?.id ?: -1, fullName, email, imageBody)
                } else {
                    // Return the selected avatar to the caller
                    val intent = Intent()
                    intent.putExtra(
                        CHANGE_IMAGE_AVATAR_INTENT,
                        Parcels.wrap(avatarSelected)
                    )
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            } else if (profileImageFile != null) {
                if (isEditMode) {
                    // Convert string values into request bodies
                    val fullName: RequestBody? = profileToEdit?.name?.let { it.toRequestBody(MEDIA_TYPE.toMediaType()) }
                    val email: RequestBody? = profileToEdit?.email?.let { it.toRequestBody(MEDIA_TYPE.toMediaType()) }
                    val fileBody = profileImageFile?.let { it.asRequestBody("image/*".toMediaType()) }
                    val filePart = fileBody?.let { MultipartBody.Part.createFormData("image", profileImageFile?.name, it) }

                    presenter!!.updateProfile(profileToEdit?.id ?: -1, fullName, email, filePart)
                } else {
                    // Return the picked image uri to the caller
                    val intent = Intent()
                    // By this point uriFile points at the PNG written in onActivityResult.
                    intent.putExtra(
                        CHANGE_IMAGE_URI_INTENT,
                        Parcels.wrap(uriFile)
                    )
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    //region Permissions

    private fun displayCameraOrGalleryPopup() {
        // Gallery is the first dialog button and camera the second.
        PopupUtils.displayAlertDialog(this,
            presenter!!.loadString(getString(R.string.upload_from_key)),
            presenter!!.loadString(getString(R.string.gallery_key)),
            presenter!!.loadString(getString(R.string.camera_key)),
            { openGallery() },
            { openCamera() })
    }

    override
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == READ_EXTERNAL_STORAGE_PERMISSION_REQUEST) { // Received permission result for read storage permission
            // Check if the permission has been granted
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission given
                displayCameraOrGalleryPopup()
            } else { // Permission denied
                // After a denial, a false rationale means the system will no longer show the
                // prompt, so the app's settings page opens instead. If a rationale is still
                // allowed, nothing happens and the next upload tap asks again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) { // Never ask again option selected. Show settings screen.
                    // Open settings activity
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    // The settings screen reuses the permission request code.
                    startActivityForResult(intent, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST)
                }
            }
        }
    }

    //endregion

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored. Any RESULT_OK with a code other than GALLERY_REQUEST is
        // handled as a camera result.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST) {
                // Some pickers return a small bitmap in the "data" extra. Otherwise the full image
                // is decoded from the returned content uri.
                var b = data?.extras?.get("data") as? Bitmap
                if (b == null && data?.data != null) {
                    // Set uri file
                    uriFile = data.data

                    try {
                        // If decoding throws, b stays null and isValidBitmap shows the error
                        // toast.
                        b = MediaStore.Images.Media.getBitmap(this.contentResolver, uriFile)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else if (b != null) {
                    // Set uri file
                    uriFile = getImageUri(b)
                }

                // Validate b file
                if (!isValidBitmap(b)) return

                // Rotate image according to its orientation
                val rotated = rotateBitmap(uriFile, b) ?: return

                // Convert bitmap to file avoiding orientation issues
                profileImageFile = convertBitmapToFile(rotated)

                // Set uri
                uriFile = Uri.fromFile(profileImageFile)

                binding!!.profileIv.setImageBitmap(rotated)

                // Clearing the avatar choice makes done use this image.
                avatarSelected = null
                if(binding!!.avatarsRv?.adapter != null)
                    (binding!!.avatarsRv?.adapter as? AvatarAdapter)?.clearSelection()
            } else {
                // Get and validate bitmap
                var b = data?.extras?.get("data") as? Bitmap
                if (!isValidBitmap(b)) return

                // The raw bitmap is saved first only to obtain a uri for the orientation lookup.
                // The rotated result then overwrites the same temp.png.
                try {
                    // Convert bitmap to file ignoring orientation issues
                    profileImageFile = convertBitmapToFile(b)

                    // Set uri
                    uriFile = Uri.fromFile(profileImageFile)

                    // Get new bitmap by rotating it according to its orientation
                    b = rotateBitmap(uriFile, b) ?: return

                    // Convert new bitmap to file avoiding orientation issues
                    profileImageFile = convertBitmapToFile(b)

                    // Set uri
                    uriFile = Uri.fromFile(profileImageFile)
                } catch (ex: NullPointerException) {
                    // A NullPointerException is logged, and the preview below still shows b.
                    Log.w(TAG, ex)
                }

                binding!!.profileIv.setImageBitmap(b)

                avatarSelected = null
                if(binding!!.avatarsRv?.adapter != null)
                    (binding!!.avatarsRv?.adapter as? AvatarAdapter)?.clearSelection()
            }
        }
    }

    /* Applies the image orientation and scales the bitmap to the profile image size. */
    private fun rotateBitmap(uriFile: Uri?, b: Bitmap?): Bitmap? {
        // An invalid bitmap yields null, after isValidBitmap has shown its toast.
        if(!isValidBitmap(b))
            return null

        // Example: a 1200x800 image with ORIENTATION_90 maps to an 800x1200 rect. With a
        // configured 300x300 size, CENTER scales it by 0.25, so createBitmap returns a 200x300
        // bitmap. UNDEFINED (-1) is coerced to 0, so the image is not rotated.
        val orientation = getOrientation(uriFile)
        val matrix = Matrix()
        if (b != null) {
          matrix.postRotate(orientation.value.coerceAtLeast(0).toFloat())

          val src = RectF(0F, 0F, b.width.toFloat(), b.height.toFloat())
          matrix.mapRect(src)
          val size = LocalConfigUtils.getProfileImageWidthPx().toFloat() to LocalConfigUtils.getProfileImageHeightPx().toFloat()
          val dst = RectF(0F, 0F, size.first, size.second)

          val scale = Matrix()
          // CENTER keeps the aspect ratio and fits the whole image inside dst.
          scale.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
          matrix.postConcat(scale)
        }

        // createBitmap sizes the output to the transformed bounds. The last argument enables
        // filtering while scaling.
        return  if(b != null) Bitmap.createBitmap(
            b,
            0,
            0,
            b.width,
            b.height,
            matrix,
            true
        )else null
    }

    private fun isValidBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap == null) {
            Toast.makeText(
                this,
                presenter!!.loadString(getString(R.string.error_occurred_key)),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        // byteCount is the decoded pixel memory, not the file size. For example, a 4000x3000
        // ARGB_8888 bitmap is 48,000,000 bytes, about 45.8, and is rejected if the configured
        // limit is lower.
        if (bitmap.byteCount / 1024f / 1024f > LocalConfigUtils.getProfileImageMaxMbs()) {
            Toast.makeText(
                this,
                presenter!!.loadString(getString(R.string.image_too_big_key)),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        return true
    }

    /**
     * Uses ExifInterface to determine image rotation, falling back to MediaStore
     */
    private fun getOrientation(photoUri: Uri?): ImageOrientation {

        // Falls back to the MediaStore ORIENTATION column. Only a single-row result is used, and
        // values other than 0, 90, 180 and 270 become UNDEFINED through getType.
        val defaultResponse = {
            var orientation = ImageOrientation.ORIENTATION_UNDEFINED
            val cursor: Cursor? = if(photoUri != null) contentResolver.query(photoUri,
                arrayOf(MediaStore.Images.ImageColumns.ORIENTATION),
                null,
                null,
                null
            )
            else null

            if (cursor == null) {
                // Orientation is undefined
                orientation = ImageOrientation.ORIENTATION_UNDEFINED
            } else if (cursor.count != 1) {
                orientation = ImageOrientation.ORIENTATION_UNDEFINED
                cursor.close()
            } else {
                cursor.moveToFirst()
                orientation = ImageOrientation.getType(cursor.getInt(0))
                cursor.close()
            }

            orientation
        }

        try {
            val input = if(photoUri != null) contentResolver.openInputStream(photoUri) else null
            // A null uri, as when getImageUri failed, ends here. The cursor fallback then also
            // yields UNDEFINED, so no rotation is applied.
            if (input == null) return defaultResponse()

            // use closes the stream on every return path.
            input.use { stream ->
                if (Build.VERSION.SDK_INT > 23) {
                    val ei = ExifInterface(stream)
                    // EXIF codes 6, 3, 8 and 1 are rotations of 90, 180, 270 and 0 degrees.
                    // Mirrored codes and a missing tag fall back to MediaStore.
                    return when(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                        6 -> ImageOrientation.ORIENTATION_90
                        3 -> ImageOrientation.ORIENTATION_180
                        8 -> ImageOrientation.ORIENTATION_270
                        1 -> ImageOrientation.ORIENTATION_0
                        else -> defaultResponse()
                    }
                } else {
                    val ei = ExifInterface(profileImageFile?.path ?: "")
                    return when(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                        6 -> ImageOrientation.ORIENTATION_90
                        3 -> ImageOrientation.ORIENTATION_180
                        8 -> ImageOrientation.ORIENTATION_270
                        1 -> ImageOrientation.ORIENTATION_0
                        else -> defaultResponse()
                    }
                }
            }
        } catch (ex: Exception) {
            // Any failure opening or parsing the stream also falls back to MediaStore.
            return defaultResponse()
        }
    }

    //region Image management

    private fun convertBitmapToFile(bitmap: Bitmap?): File? {
        // Write the bitmap into a file
        val filesDir = filesDir
        // Every call writes the same temp.png, so each new image replaces the previous one.
        val imageFile = File(filesDir, "temp.png")
        try {
            val os: OutputStream = FileOutputStream(imageFile)
            // The quality value has no effect on lossless PNG output.
            bitmap?.compress(Bitmap.CompressFormat.PNG, 100, os)
            os.flush()
            os.close()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Error writing bitmap", e)
            // On a write error the caller receives null for profileImageFile.
            return null
        }
        return imageFile
    }

    /**
     * Encodes the whole bitmap as JPEG in memory before writing it. An IOException returns null
     * and leaves uriFile null.
     */
    private fun getImageUri(inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // Writes the bitmap to a private cache file so that the bitmap has a uri for the
        // orientation lookup. The fixed name means each call overwrites the previous copy.
        val file = File(cacheDir, "picked.jpg")
        try {
            FileOutputStream(file).use { it.write(bytes.toByteArray()) }
        } catch (e: IOException) {
            Log.e(TAG, "Error writing bitmap", e)
            return null
        }
        return Uri.fromFile(file)
    }

    private fun openGallery() {
        // The picked image returns through onActivityResult with GALLERY_REQUEST.
        val intent = Intent(Intent.ACTION_PICK)
        intent.setType("image/*")
        startActivityForResult(
            Intent.createChooser(
                intent,
                presenter!!.loadString(getString(R.string.select_profile_image_key))
            ), GALLERY_REQUEST
        )
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // Starting the camera can throw, for example when no camera app is installed. That
            // case shows the generic error toast.
            startActivityForResult(intent, CAMERA_REQUEST)
        } catch (ex: Exception) {
            Toast.makeText(
                this,
                presenter!!.loadString(getString(R.string.error_occurred_key)),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    //endregion

    override fun onDestroy() {
        super.onDestroy()
        // Detaching after super.onDestroy stops the presenter from calling back into this view.
        presenter!!.detach()
    }

    /**
     * Each value holds a clockwise angle in degrees. UNDEFINED is -1, which rotateBitmap clamps to
     * 0.
     */
    enum class ImageOrientation(val value: Int) {
        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270),
        ORIENTATION_UNDEFINED(-1);

        companion object {
            fun getType(value: Int): ImageOrientation {
                // A linear search over the values. Any unmatched angle, such as 45, returns
                // UNDEFINED.
                return ListUtils.findFirstOrNull(listOf(*values())) { it.value == value } ?: ORIENTATION_UNDEFINED
            }
        }
    }

    companion object {
        private val TAG = ChangeProfileActivity::class.java.simpleName

        /*
    Intent keys
     */
        const val CHANGE_IMAGE_AVATAR_INTENT = "CHANGE_IMAGE_AVATAR_INTENT"
        /**
         * The result key under which the written image uri goes back to the caller.
         */
        const val CHANGE_IMAGE_URI_INTENT = "CHANGE_IMAGE_URI_INTENT"
        const val CHANGE_IMAGE_AVATAR_CODE = 200
        /**
         * This code covers both the permission request and the settings screen opened after a
         * permanent denial.
         */
        private const val READ_EXTERNAL_STORAGE_PERMISSION_REQUEST = 1
            private const val GALLERY_REQUEST = 2
        private const val CAMERA_REQUEST = 9102
        /**
         * The content type of the name, email and avatar-name request bodies.
         */
        private const val MEDIA_TYPE = "text/plain"
        /**
         * The extra holding the boolean read into isEditMode.
         */
        const val EDIT_MODE_INTENT = "EDIT_MODE_INTENT"
    }
}
