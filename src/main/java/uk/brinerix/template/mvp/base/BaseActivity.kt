/*
 * Shared base for the app's screens that reacts to lifecycle events through a single
 * BaseActivityPresenter. On resume it may clear the parental PIN flag, then compares the language
 * and account token with the last values seen and calls overridable hooks when they differ. On
 * start and on each user interaction it restarts the presenter's screensaver timer, and on stop it
 * disposes the presenter's disposable. The biometric opt-in prompt stores a login callback in
 * startLoginSuccess, which later runs from the popup, onActivityResult or biometric completion.
 * Subscriptions are restored by renewing each billing purchase through the presenter.
 */
package uk.brinerix.template.mvp.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle

import com.brightcove.inap_billing.enums.SkuType
import com.brightcove.inap_billing.extensions.billing

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import uk.brinerix.template.R
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.mvp.biometricAuthentication.BiometricAuthenticationActivity
import uk.brinerix.template.mvp.screensaver.ScreensaverActivity
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.biometricAuthentication.BaseBiometricAuthenticationView
import uk.brinerix.template.utils.biometricAuthentication.CryptographyManager
import uk.brinerix.template.videoFeatures.AppVideoFeaturesActivity

abstract class BaseActivity : AppVideoFeaturesActivity(), BaseBiometricAuthenticationView,
    RestoreSubscriptionsView {

    companion object {
        val TAG: String = BaseActivity::class.java.simpleName
    }

    /**
     * Recomputed on every onResume, so it describes only the most recent resume, not any earlier
     * one.
     */
    private var _hasAccountChanged: Boolean = false
    private var presenter: BaseActivityPresenter = BaseActivityPresenter()
    val hasAccountChanged: Boolean
        get() = _hasAccountChanged
    /**
     * onPause refreshes this snapshot, so a language changed while this screen was hidden is
     * detected on the next resume.
     */
    private var currentLanguage: String = presenter.appLanguage
    internal var resetHasInsertedParentalPinOnResume: Boolean = true
    /**
     * A null token is stored as an empty string, so going from no token to no token counts as no
     * change.
     */
    private var previousAccountToken: String = (presenter.accountToken ?: "")
    /**
     * Replaced on every startBiometricAuth call; until then it is a no-op.
     */
    var startLoginSuccess: () -> Unit = {}

    /**
     * Created only on the first read of cryptographyManager, so screens that never use biometrics
     * never build it.
     */
    private val cryptographyManagerLazy: CryptographyManager by lazy {
        CryptographyManager()
    }
    override val cryptographyManager: CryptographyManager
        get() = cryptographyManagerLazy

    override val biometricActivity: AppCompatActivity
        get() = this

    override fun onResume() {
        super.onResume()

        // The reset of the parental pin has to be checked once the user returns from background
        if (resetHasInsertedParentalPinOnResume){
            resetHasInsertedParentalPin()
        }

        // The language hook runs before the account check, so onChangeLanguage runs before
        // onAccountChanged on the same resume.
        updateLanguageIfRequired()
        checkIfAccountTokenHasChanged()
    }

    override fun onPause() {
        super.onPause()
        currentLanguage = presenter.appLanguage
    }

    override fun onStart() {
        super.onStart()

        // Passes a non-zero initial offset to the presenter timer when the screen becomes visible,
        // while interactions pass zero.
        startScreensaver(2)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        // Each touch or key event restarts the inactivity timer, so the screensaver appears only
        // after a full idle period.
        startScreensaver()
    }

    private fun resetHasInsertedParentalPin() {
        AppUtils.setHasInsertedParentalPin(false)
    }

    open fun onChangeLanguage(language: String) {
        // Override in child classes
    }

    open fun onAccountChanged(account: AccountInfoResponse.AccountData?) {
        // Override in child classes
    }

    protected fun updateLanguageIfRequired() {
        val language = presenter.appLanguage

        // Example: the snapshot is "en" and the presenter now returns "es", so the snapshot
        // becomes "es" and the hook runs once. A second resume with "es" does nothing.
        if (currentLanguage != language) {
            currentLanguage = language
            onChangeLanguage(language)
        }
    }

    private fun checkIfAccountTokenHasChanged() {
        val accountToken = (presenter.accountToken ?: "")
        // Example: the previous token is "" and the current one is "abc", so the flag becomes true
        // and onAccountChanged receives presenter.getAccount(). The previous token then becomes
        // "abc", so the next resume reports false.
        _hasAccountChanged = (accountToken != previousAccountToken)
        if(_hasAccountChanged) {
            onAccountChanged(presenter.getAccount())
        }
        previousAccountToken = accountToken
    }

    private fun startScreensaver(initialOffset: Long = 0) {
        val screensaverInfo = presenter.getScreensaverInfo()
        // The -1 default marks a missing system setting, and the timer is then never started.
        val stayOnAfterChargeSetting = Settings.System.getInt(this.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1)
        screensaverInfo?.let {
            // The timer starts only when the screensaver is enabled and the system timeout is no
            // greater than the configured inactivity time. When it fires, ScreensaverActivity is
            // launched.
            if (it.isEnabled() && stayOnAfterChargeSetting != -1 && stayOnAfterChargeSetting <= it.getInactivityTime()) {
                presenter.startScreensaverTimer(initialOffset, it.getInactivityTime()) {
                    startActivity(Intent(this, ScreensaverActivity::class.java))
                }
            }
        }
    }

    /**
     * There are three outcomes: a yes/no opt-in popup, an informational popup when no biometrics
     * are enrolled, or an immediate callback with null returned. The popup is returned so the
     * caller can dismiss it.
     */
    fun startBiometricAuth(startLoginSuccess: () -> Unit): PopupWindow? {
        this.startLoginSuccess = startLoginSuccess

        if (hasBiometricApiSettingsEnabled) {

            if (canUseBiometrics) { // The device has biometrics compatible and active
                return PopupUtils.displayAlertDialog(
                        this,
                        this.loadString(R.string.biometric_popup_title),
                        this.loadString(R.string.biometric_popup_message),
                        this.loadString(R.string.yes_key),
                        this.loadString(R.string.no_key),
                        {
                            SharedPreferencesUtils.setUserBiometricAuthPermission(true)
                            // Login continues later, from onBiometricAuthenticationCompleted or
                            // from onActivityResult.
                            BiometricAuthenticationActivity.startActivity(this, true)
                        },
                        {
                            SharedPreferencesUtils.setUserBiometricAuthPermission(false)
                            // Declining stores the refusal and continues login straight away.
                            startLoginSuccess.invoke()
                        },
                        true
                )
            } else if (hasNoBiometricCredentialsEnrolled) {
                return PopupUtils.displayAlertDialog(
                        this,
                        null,
                        this.loadString(R.string.biometric_message_settings_activate),
                        this.loadString(R.string.ok),
                        null,
                        {
                            startLoginSuccess.invoke()
                        },
                        null,
                        true
                )
            }
        }

        // This is reached when biometric settings are disabled, or when neither biometric case
        // above applies.
        startLoginSuccess.invoke()

        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The stored callback runs only on API 23 or higher, for request code 9001 and
            // RESULT_OK. Any other result leaves login waiting.
            if (requestCode == 9001) {
                if (resultCode == Activity.RESULT_OK) {
                    startLoginSuccess.invoke()
                }
            }
        }
    }

    /**
     * Lets Java callers omit the trailing defaulted arguments.
     */
    @JvmOverloads
    fun setupActionBar(toolbar: Toolbar?, showBackButton: Boolean = true, @DrawableRes backButtonRes: Int = R.drawable.ic_back_arrow) {
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(showBackButton)
            setDisplayShowHomeEnabled(showBackButton)
            setHomeAsUpIndicator(backButtonRes)
            setHomeActionContentDescription(R.string.appium_all_views_back_arrow)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onStop() {
        super.onStop()
        // Ends the presenter's current subscription when the screen is no longer visible.
        presenter.getDisposable()?.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {

        android.R.id.home -> {
            // The toolbar's home/up button behaves exactly like the system back action.
            onBackPressed()

            true
        }
        else ->
            super.onOptionsItemSelected(item)
    }

    /**
     * Sets the content description of the first TextView (or missing child) of the toolbar and,
     * optionally, the content description of the navigation button.
     * Some views of the toolbar are set after this function is called, so the descriptions are
     * set after a delay.
     *
     * @param toolbar - The toolbar object
     * @param contentDescription - The string to be set or empty string if we want to unset it
     * @param setHamburgerIconContentDescription - If true the navigation content description is
     * set to the hamburger icon one
     */
    fun setToolbarContentDescription(toolbar: Toolbar?, contentDescription: String?, setHamburgerIconContentDescription: Boolean?) {
        // The no-argument Handler uses the calling thread's looper, and the block runs after 500
        // ms so that toolbar children added later exist.
        Handler().postDelayed({
            try {
                // With a null toolbar, childCount becomes 1, and the loop finds a null child at
                // index 0 and stops without setting anything.
                val childCount = toolbar?.childCount ?: 1

                // Looking for the first TextView of the toolbar
                var index = 0
                if (childCount > 0)  {
                    while (index < childCount) {
                        // Break inside the while
                        if (toolbar?.getChildAt(index) == null || toolbar.getChildAt(index) is TextView) {
                            if(contentDescription != null) {
                                toolbar?.getChildAt(index)?.contentDescription = contentDescription
                            }
                            break
                        }
                        index++
                    }
                }

                if(setHamburgerIconContentDescription == true && toolbar != null) {
                    toolbar.setNavigationContentDescription(R.string.appium_all_views_hamburger_icon)
                }
            } catch (e:Exception) {
                // Errors while setting the descriptions are ignored
            }
        }, 500)
    }

    override fun onBiometricAuthenticationCompleted(success: Boolean) {
        super.onBiometricAuthenticationCompleted(success)
        // The login callback runs whether or not authentication succeeded.
        startLoginSuccess.invoke()
    }

    override fun restoreSubscriptions(subscriptions: List<Subscriptions>?) {

        // Restoring is skipped if the lifecycle has not reached CREATED.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            try {
                billing { billingManager ->
                    if (billingManager != null) {
                        // Only subscription-type purchases are read.
                        val purchases = billingManager.getPurchasesState(SkuType.SUBS).purchases
                        if (!purchases.isNullOrEmpty()) {
                            purchases.forEach { purchase ->
                                if (!purchase.isAcknowledged) {
                                    // Purchases that are not acknowledged are confirmed before renewing
                                    billingManager.confirmPurchase(purchase) {
                                        presenter.renewSubscription(this, "google play", purchase.sku, purchase.purchaseToken)
                                    }
                                } else {
                                    presenter.renewSubscription(this, "google play", purchase.sku, purchase.purchaseToken)
                                }
                            }
                        } else {
                            // With no active purchases, the presenter asks for expired
                            // subscriptions instead.
                            presenter.getExpiredSubscriptions(this)
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions raised within this block are logged and swallowed, so restoring never
                // crashes the screen.
                Log.w(TAG, "Problem restoring the subscriptions", e)
            }
        }
    }
}
