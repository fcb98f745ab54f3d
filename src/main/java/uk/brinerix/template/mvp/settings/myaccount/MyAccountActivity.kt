/*
 * Screen that shows the account's settings list with a profile name and image, and sends each
 * tapped row to another screen or action. onCreate builds the presenter with a CrmRepositoryImpl,
 * asks it for active subscriptions and paints the background from presenter data. Every onResume
 * hides mainContent, sets the toolbar title and asks the presenter to load settings.
 * displayMyAccountSettings fills the adapter and then requests available subscriptions. After a
 * resume, hasSubscriptionAvailable is the only method here that makes mainContent visible again.
 */
package uk.brinerix.template.mvp.settings.myaccount

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Date

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.SettingsAdapter
import uk.brinerix.template.databinding.ActivityMyAccountBinding
import uk.brinerix.template.extensions.setGone
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.settings.devicemanagement.DeviceListActivity
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.widgets.utils.MenuUtils

class MyAccountActivity : BaseActivity(), MyAccountView, SettingsAdapter.OnSettingsItemClickListener,
    View.OnClickListener {

    private var binding: ActivityMyAccountBinding? = null

    /**
     * Created in onCreate and detached in onDestroy; every later use goes through a null-safe
     * call.
     */
    private var presenter: MyAccountPresenter? = null
    /**
     * Created on the first displayMyAccountSettings call and reused afterwards, so later loads
     * replace its items instead of building a new adapter.
     */
    private var adapter: SettingsAdapter? = null
    /**
     * Used only by onClick to log the cancel-subscription event.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Orientation follows the device class: sensor landscape on tablets, sensor portrait
        // otherwise.
        requestedOrientation = if (App.isTablet)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        binding = DataBindingUtil.setContentView(this, R.layout.activity_my_account)
        presenter = MyAccountPresenter(this, CrmRepositoryImpl())
        // The non-null assertion cannot fail here, because presenter was assigned on the line
        // before.
        presenter!!.getActiveSubscriptions(this)
        val toolbar = binding?.root?.findViewById<Toolbar>(R.id.toolbar)
        setupActionBar(toolbar)

        // The image URL matches the locked orientation: the horizontal image on tablets, the
        // vertical one on phones. Without a background image, the presenter's solid colour is used
        // instead.
        if (presenter?.isBackgroundImage == true) {
            if (App.isTablet) {
                val urlHorizontal = presenter?.getBackground()?.horizontalImage?.urlHorizontal
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, urlHorizontal, false)
            } else {
                val urlVertical =
                    presenter?.getBackground()?.verticalImage?.urlVertical
                ImageUtils.setImage(binding?.backgroundLayout?.backgroundIv, urlVertical, false)
            }
        } else {
            presenter?.let {
                val backgroundColor = it.backgroundColor
                binding?.backgroundLayout?.backgroundIv?.setBackgroundColor(backgroundColor)
            }
        }
        // onResume runs right after onCreate and hides this content again.
        binding?.mainContent?.setVisible(true)
    }

    /**
     * With logo navigation on, the activity title is cleared and the logo and title text are shown
     * in the binding's own views. Otherwise both views are hidden and the standard title is used.
     * The toolbar content description is set in both cases.
     */
    private fun setToolbar(title: String) {
        if (presenter?.showLogoNavigation() == true) {
            setTitle(null)
            ImageUtils.setImage(
                binding?.imageToolbar,
                presenter?.appSettings?.logoImage?.url
            )
            binding?.titleTv?.setVisible(true)
            binding?.titleTv?.text = title
        } else {
            binding?.titleTv?.setGone(true)
            binding?.imageToolbar?.setGone(true)
            setTitle(title)
        }
        val toolbar: Toolbar? = binding?.root?.findViewById(R.id.toolbar)
        setToolbarContentDescription(
            toolbar,
            getString(R.string.appium_my_account_primary_page_title),
            false
        )
    }

    override fun onResume() {
        super.onResume()
        // Hidden until hasSubscriptionAvailable makes it visible again.
        binding?.mainContent?.setVisibility(View.GONE)
        // The toolbar is updated only when loadString returns a non-null value.
        presenter?.loadString(getString(R.string.my_account_key))?.let { setToolbar(it) }
        presenter?.loadMyAccountSettings()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    /**
     * When no subscription is available, the first row whose title equals the localized
     * manage-subscription string (ignoring case) is removed and the whole list is redrawn. If the
     * adapter is null or no title matches, nothing is removed. The content is shown in every case.
     */
    override fun hasSubscriptionAvailable(isSubscriptionAvailable: Boolean) {
        if (!isSubscriptionAvailable) {
            adapter?.items?.firstOrNull {
                it.title.equals(
                    presenter?.loadString(App.getInstance().getApplicationContext().getString(R.string.manage_subscription_key)),
                    ignoreCase = true
                )
            }?.let {
                adapter?.items?.remove(it)
                adapter?.notifyDataSetChanged()
            }
        }
        binding?.mainContent?.setVisible(true)
    }

    override fun onAccountChanged(account: AccountInfoResponse.AccountData?) {
        super.onAccountChanged(account)
        // After the base handling, a changed account closes this screen.
        finish()
    }

    override fun displayMyAccountSettings(settingsItems: List<SettingsItem>) {

        val profile = presenter?.getSelectedProfile()
        val account = presenter?.getAccount()
        // The trim drops every char up to a space, so a username of "   " counts as blank and the
        // email is used instead.
        val name = if (account?.username != null && account.username.trim { it <= ' ' }.isNotEmpty())
            account.username
        else account?.email
        // With a selected profile, its image and non-blank name are shown, falling back to the
        // account name. Without a profile, the picture comes from profilePicture.img, else
        // avatar.url, else an empty string.
        if (profile != null) {
            val profileName = profile.name
            ImageUtils.setProfileImage(binding?.myAccountProfileIv, profile)
            binding?.profileImageTv?.text =
                if (profileName != null && profileName.trim { it <= ' ' }.isNotEmpty()) profileName else name
        } else {
            binding?.profileImageTv?.text = name
            val img =
                if (account?.profilePicture != null && account.profilePicture.img.isNotEmpty()) account.profilePicture.img
                else if (account?.avatar != null && account.avatar.url.isNotEmpty()) account.avatar.url
                else ""
            ImageUtils.setImage(binding?.myAccountProfileIv, img)
        }

        if (adapter == null) {
            adapter = SettingsAdapter(settingsItems, this, true)
            binding?.myAccountRv?.adapter = adapter
        } else adapter?.setItems(settingsItems)

        // A new layout manager is assigned on every call.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        binding?.myAccountRv?.layoutManager = layoutManager
        // Requested only after the adapter holds the new items, so hasSubscriptionAvailable can
        // find the manage-subscription row among them.
        presenter?.getAvailableSubscriptions()
    }

    /**
     * Clears the stored profile, then restarts the app.
     */
    override fun onLogout() {
        MenuUtils.clearProfile()
        AppUtils.restartApp(this)
    }

    /**
     * The list container and the loading container are always in opposite visibility states.
     */
    override fun displayLoading(isLoading: Boolean) {
        binding?.myAccountRl?.setVisible(!isLoading)
        binding?.loadingContainer?.setVisible(isLoading)
    }

    /**
     * Branch order matters. A login or OAuth row logs out only when a user is logged in. Otherwise
     * it falls through and reaches the generic branch that starts its activity.
     */
    override fun onSettingsItemClicked(settingsItem: SettingsItem) {
        if (settingsItem.activity == LoginActivity::class.java || settingsItem.activity == OAuthEmptyActivity::class.java) {
            if (presenter?.isUserLoggedIn() == true) {
                presenter?.logout(this, null)
                return
            }
        }
        // Both the SelectProfileActivity row and the switch-profile type open profile selection.
        // The edit flag is true only for the SelectProfileActivity row.
        if (settingsItem.activity == SelectProfileActivity::class.java || settingsItem.type == "STATIC_TYPE_SWITCH_PROFILE") {
            val fromEditAccount = settingsItem.activity == SelectProfileActivity::class.java
            val myIntentSelectProfile = Intent(this, SelectProfileActivity::class.java)
            myIntentSelectProfile.putExtra("ARG_REQUIRE_SELECTION", false)
            myIntentSelectProfile.putExtra("ARG_FROM_MY_ACCOUNT_TO_EDIT", fromEditAccount)
            startActivity(myIntentSelectProfile)
        } else if (settingsItem.activity == null) {
            if (settingsItem.type != "STATIC_TYPE_CANCEL_SUBSCRIPTION") {
                Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show()
            }
            return
        } else if (settingsItem.activity == DeviceListActivity::class.java) {
            val myIntent = Intent(this, DeviceListActivity::class.java)
            // Request code 100 is checked in onActivityResult.
            startActivityForResult(myIntent, 100)
            return
        } else if (settingsItem.activity == SubscriptionPlansActivity::class.java) {
            // The manage action is passed as the enum constant's name.
            val myIntent = Intent(this, SubscriptionPlansActivity::class.java).apply {
                putExtra(
                    "ARG_SUBSCRIPTION_PLAN_ACTION",
                    SubscriptionPlansActivity.SubscriptionPlanAction.MANAGE_SUBSCRIPTION.name
                )
            }
            startActivity(myIntent)
        } else {
            val myIntent = Intent(this, settingsItem.activity)
            startActivity(myIntent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the device list (code 100) closes this screen; other results
        // reach super alone.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
            finish()
    }

    override fun displayNoSettings() {
        // Do nothing
    }

    /**
     * Errors are ignored, so the screen stays in whatever loading or content state it had.
     */
    override fun onError(error: Error?) {
    }

    override fun onClick(v: View) {
        // Only the cancel-subscription view reacts. The SKU from App.subscriptionSKU goes into the
        // Play Store subscriptions URL and into the event's package_name key, with the current
        // epoch millis as cancelation_date. The URL is then opened with ACTION_VIEW.
        if (v.id == R.id.my_account_cancel_subscription_tv) {
            val packageName = App.subscriptionSKU
            val cancelSubscriptionDeeplink =
                "https://play.google.com/store/account/subscriptions?sku=$packageName&package=com.example.app"

            val bundle = Bundle()
            bundle.putString("package_name", packageName)
            bundle.putLong("cancelation_date", Date().time)

            mFirebaseAnalytics?.logEvent("share_image", bundle)

            startActivityForResult(
                Intent(Intent.ACTION_VIEW, Uri.parse(cancelSubscriptionDeeplink)),
                CANCEL_SUBSCRIPTION_REQUEST_CODE
            )
        }
    }

    companion object {
        /**
         * Request code for the Play Store cancel link; onActivityResult only passes its result to
         * super.
         */
        private const val CANCEL_SUBSCRIPTION_REQUEST_CODE = 123
    }
}
