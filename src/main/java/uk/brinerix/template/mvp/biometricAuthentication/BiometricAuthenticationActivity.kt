/*
 * Shows a full-screen biometric check, either the encryption prompt after login or the
 * authentication prompt otherwise, chosen by a boolean intent extra. onCreate fills the screen
 * from the presenter's background, logo and user email, and onResume raises the prompt. Each
 * result reaches onBiometricAuthenticationCompleted, which waits a second, then re-prompts or
 * gives up on failure. On success it records the launch flag, returns RESULT_OK and finishes.
 * Giving up shows an invalid-biometric popup whose submit logs out, and a finished logout restarts
 * the app.
 */
package uk.brinerix.template.mvp.biometricAuthentication

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityBiometricAuthenticationBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.widgets.views.LoadingProgressDialog

class BiometricAuthenticationActivity : BaseActivity(), PopupUtils.InvalidBiometricCallbacks,
        BiometricAuthenticationView {
    /**
     * With 3 retries, the first two failures re-prompt and the third shows the invalid popup.
     */
    private val maxNumberOfRetries = 3
    private var attempts = 0

    private var isFromLogin = false
    private var progressDialog: LoadingProgressDialog? = null
    private val presenter by lazy { BiometricAuthenticationPresenter(CrmRepositoryImpl(), this) }
    /**
     * Set while a result is being handled, so results that arrive during the one-second delay are
     * dropped.
     */
    private var waitingForBiometricResponse = false
    /**
     * Stops onResume from raising a new prompt while the invalid-biometric popup is showing.
     */
    private var isInvalidPopupDisplaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding =
            DataBindingUtil.setContentView<ActivityBiometricAuthenticationBinding>(
                this,
                R.layout.activity_biometric_authentication
            )
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // Defaults to false, so an intent without the extra gets the confirmation prompt and
        // message.
        isFromLogin = intent.getBooleanExtra(FROM_LOGIN_INTENT, false)
        progressDialog = LoadingProgressDialog(this)

        // Either an orientation-specific background image or a plain background colour is applied,
        // never both.
        if (presenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(
                    binding.backgroundLayout.backgroundIv,
                    presenter.background?.horizontalImage?.urlHorizontal, false
                )
            } else {
                ImageUtils.setImage(
                    binding.backgroundLayout.backgroundIv,
                    presenter.background?.verticalImage?.urlVertical, false
                )
            }
        } else {
            binding.fingerprintRl.setBackgroundColor(presenter.backgroundColor)
        }

        val userInfo: AccountInfoResponse.AccountData? = presenter.userInfo
        val appSettings: AppSettingsResponse.Data? = presenter.appSettings

        ImageUtils.setImage(binding.logoImageView, appSettings?.logoImage?.url)

        binding.titleTv.text =
            if (isFromLogin) presenter.loadString(getString(R.string.biometric_message_login))
            else presenter.loadString(getString(R.string.biometric_message_confirmation))

        // userInfo!! throws when there is no account data, and the catch turns that into an error
        // toast instead of a crash.
        try {
            binding.emailTv.text = userInfo!!.email
        } catch (e: Exception) {
            onError(Error(presenter.loadString(getString(R.string.error_occurred_key))))
        }

        binding.logoutBt.text = presenter.loadString(getString(R.string.sign_out_key))
        // Logout is only requested while a user is logged in, so a click with no session does
        // nothing.
        binding.logoutBt.setOnClickListener {
            if (presenter.isUserLoggedIn()) {
                presenter.logout(this, null)
            }
        }
        // When biometrics are unavailable, the logout click path runs at once instead of waiting
        // for the user.
        if (!canUseBiometrics) {
            binding.logoutBt.performClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen raises the prompt again.
        displayBiometricAuthPopup()
    }

    private fun displayBiometricAuthPopup() {
        if (!isInvalidPopupDisplaying)
            if (isFromLogin) {
                this.showBiometricPromptForEncryption()
            } else {
                this.showBiometricAuthenticationPrompt()
            }
    }

    override fun onBiometricAuthenticationCompleted(success: Boolean) {
        super.onBiometricAuthenticationCompleted(success)

        // Only the first result in each one-second window is acted on.
        if (!waitingForBiometricResponse) {
            waitingForBiometricResponse = true
            lifecycleScope.launch {
                delay(1000);
                waitingForBiometricResponse = false
                if (!success) {
                    // Post-increment compares the old count: attempts 0 and 1 pass 0<2 and 1<2,
                    // while attempt 2 fails 2<2 and gives up.
                    if (attempts++ < maxNumberOfRetries - 1) {
                        //show login prompt pop up
                        displayBiometricAuthPopup()
                        //show toast That it failed
                        showToast(presenter.loadString(getString(R.string.try_again_key)))
                    } else {
                        cancelBiometricPrintAuth()
                    }
                } else {
                    // Marks biometrics as done for this launch, so BaseOptionsFragment will not
                    // open this screen again until that flag is cleared.
                    SharedPreferencesUtils.setUserBiometricAuthAfterAppLaunched(true)
                    setResult(RESULT_OK, Intent())
                    finish()
                }
            }
        }
    }

    private fun cancelBiometricPrintAuth() {
        isInvalidPopupDisplaying = true
        PopupUtils.showInvalidBiometricPopup(this, presenter, this)
    }

    /**
     * The popup's confirm clears the flag so prompts can resume, then logs out, and success leads
     * to displayLogoutSuccess.
     */
    override fun submitInvalidBiometricAuth() {
        isInvalidPopupDisplaying = false
        presenter.logout(this, null)

    }

    private fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        // Super is not called, so back counts as a failed attempt and the screen stays open.
        onBiometricAuthenticationCompleted(false)
    }


    override fun displayLogoutSuccess() {
        // The app restarts once logout finishes, instead of just closing this screen.
        AppUtils.restartApp(this)
    }

    override fun displayLoading(isLoading: Boolean) {
        progressDialog?.let {
            if (isLoading) it.show() else it.hide()
        }
    }

    override fun onError(error: Error?) {
        val description = error.getDescriptionOrDefault()

        // With no connection, the no-internet text replaces the error's own description.
        val message = if (!AppUtils.hasInternet()) presenter.loadString(getString(R.string.no_internet))
            else description
        displayLoading(false)
        showToast(message)
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy, so its window is gone before the
        // activity is torn down.
        progressDialog?.dismiss()
        super.onDestroy()
        presenter.detach()
    }

    companion object {
        const val KEY_NAME = "biometric"
        const val FROM_LOGIN_INTENT = "FROM_LOGIN_INTENT"
        const val REQUEST_CODE = 9001
        /**
         * Starts the screen for a result under REQUEST_CODE, and the caller receives RESULT_OK
         * only after a successful check.
         */
        fun startActivity(activity: FragmentActivity, isFromLogin: Boolean) {
            val intent = Intent(activity, BiometricAuthenticationActivity::class.java)
            intent.putExtra(FROM_LOGIN_INTENT, isFromLogin)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
