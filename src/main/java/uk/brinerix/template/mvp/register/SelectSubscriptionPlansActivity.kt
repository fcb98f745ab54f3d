/*
 * Lists Google Play subscription plans and tells the screen that launched it whether the user
 * subscribed or skipped. onCreate sets up the binding, builds both presenters over new
 * repositories, fills localized labels and asks the subscription presenter for plans, which
 * answers through the view callbacks below. Tapping a plan opens the confirmation screen for a
 * result. An OK result finishes this screen with SKIPPED_KEY false, while skip and back finish it
 * with SKIPPED_KEY true. The companion's isInvoked flag is raised when the screen is launched
 * through startActivityForResult and cleared in onDestroy.
 */
package uk.brinerix.template.mvp.register

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brightcove.inap_billing.models.PurchaseItem
import com.stripe.android.model.Card
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.SelectSubscriptionPlansAdapter
import uk.brinerix.template.databinding.ActivitySelectSubscriptionPlansActivityBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsPresenter
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsView
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansPresenter
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansView
import uk.brinerix.template.mvp.subscriptionPlans.confirmation.SubscriptionConfirmationActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils

class SelectSubscriptionPlansActivity : BaseActivity(), SubscriptionPlansView, PaymentMethodsView {
    lateinit var subscriptionPresenter: SubscriptionPlansPresenter
    lateinit var paymentsPresenter: PaymentMethodsPresenter
    lateinit var subscriptionsRecycler : RecyclerView
    lateinit var loadingOverlay : RelativeLayout
    lateinit var noSubscriptionsText: TextView
    var selectedSubscriptionPlan : AvailableSubscriptionsResponse.SubscriptionData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to sensor landscape and phones to sensor portrait.
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        val activitySelectSubscriptionActivityBinding : ActivitySelectSubscriptionPlansActivityBinding = DataBindingUtil.setContentView(this, R.layout.activity_select_subscription_plans_activity)
        setupActionBar(activitySelectSubscriptionActivityBinding.toolbar)
        setToolbarContentDescription(activitySelectSubscriptionActivityBinding.toolbar, getString(R.string.appium_subscriptions_page_title), false)
        subscriptionPresenter = SubscriptionPlansPresenter(this, CrmRepositoryImpl())
        paymentsPresenter = PaymentMethodsPresenter(this, CrmRepositoryImpl())
        AppUtils.setBackground(activitySelectSubscriptionActivityBinding.root, activitySelectSubscriptionActivityBinding.backgroundLayout.backgroundIv, subscriptionPresenter, App.currentMenuOption)
        subscriptionsRecycler = activitySelectSubscriptionActivityBinding.subscriptionPlansRecycler
        loadingOverlay = activitySelectSubscriptionActivityBinding.loadingContainer
        noSubscriptionsText = activitySelectSubscriptionActivityBinding.noAvailableSubscriptions
        subscriptionsRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        title = subscriptionPresenter.loadString(getString(R.string.subscriptions_plans_login_title))
        activitySelectSubscriptionActivityBinding.skipLabel = subscriptionPresenter.loadString(getString(R.string.button_subscribe_later))
        activitySelectSubscriptionActivityBinding.skipButton.setOnClickListener {
            onSkipClicked()
        }
        activitySelectSubscriptionActivityBinding.noAvailableSubscriptions.text = subscriptionPresenter.loadString(getString(R.string.subscription_not_aviable))
        // This is the only request for plans; the interval and currency labels are localized here
        // and passed along for the presenter to use.
        subscriptionPresenter.getAvailableSubscriptions(this, subscriptionPresenter.loadString(getString(R.string.subscription_plan_interval)), subscriptionPresenter.loadString(getString(R.string.subscription_currency_text)))
    }

    internal fun onSubscriptionClicked(plan : AvailableSubscriptionsResponse.SubscriptionData) {
        // Uses PAYMENT_REQUEST_CODE so onActivityResult can recognise the confirmation screen's
        // answer.
        SubscriptionConfirmationActivity.startActivityForResult(this, plan, PAYMENT_REQUEST_CODE)
    }

    override fun updateStaticText(terms: String?, policy: String?) {
        // not used
    }

    override fun onStripeCustomerId(stripeCustomerIdResponse: StripeCustomerIdResponse?, card: Card?) {
        // not used
    }

    /**
     * Both arguments are ignored; onActivityResult calls this with nulls once payment is
     * confirmed.
     */
    override fun onSubscriptionSuccess(successResponse: SuccessResponse?, purchaseItem: PurchaseItem?) {
        val resultIntent = Intent()
        resultIntent.putExtra(SKIPPED_KEY, false)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun displayAvailableSubscriptions(availableSubscriptionsResponse: AvailableSubscriptionsResponse?) {
        // Keeps only non-null plans whose first payment gateway is "google play". For example,
        // data [A(google play, stripe), null, B(stripe)] gives [A]. A null response or null data
        // gives an empty list, which shows the no-plans text.
        val availableSubscriptions = availableSubscriptionsResponse?.data?.filterNotNull()?.filter {
            it.paymentGateways.first().gateway == "google play"
        } ?: listOf()
        if(availableSubscriptions.isNotEmpty()) {
            // A new adapter replaces any earlier one, and its click callback forwards the tapped
            // plan to onSubscriptionClicked.
            subscriptionsRecycler.adapter = SelectSubscriptionPlansAdapter(subscriptionPresenter, availableSubscriptions, SelectSubscriptionPlansAdapter.PlanType.SELECT){
                onSubscriptionClicked(it)
            }
            subscriptionsRecycler.setHasFixedSize(true)
            showNoSubscriptionAvailableText(false)
        } else {
            showNoSubscriptionAvailableText(true)
        }
    }

    override fun displayUserSubscriptions(subscriptions: List<Subscriptions>?) {
        // not used
    }

    override fun displayNoSubscriptionAvailable() {
        showNoSubscriptionAvailableText(true)
    }

    override fun displaySubscriptionsError(error: String?) {
        displaySubscriptionError(error)
    }

    override fun displayLoading(isLoading: Boolean) {
        loadingOverlay.setVisible(isLoading)
    }

    /**
     * Hides the overlay first so a failed request does not leave the screen blocked behind the
     * toast.
     */
    override fun onError(error: Error?) {
        displayLoading(false)
        showToast(error.getDescriptionOrDefault())
    }

    private fun onSkipClicked() {
        val resultIntent = Intent()
        resultIntent.putExtra(SKIPPED_KEY, true)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Back counts as a skip: the result is set with SKIPPED_KEY true and finish is requested
     * before the default back handling runs.
     */
    override fun onBackPressed() {
        onSkipClicked()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Clears the launch flag raised in startActivityForResult.
        isInvoked = false
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the confirmation screen counts as subscribing; any other result
        // leaves the plan list open.
        if (requestCode == PAYMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            onSubscriptionSuccess(null, null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    private fun showNoSubscriptionAvailableText(isVisible: Boolean) {
        noSubscriptionsText.setVisible(isVisible)
    }

    /**
     * The error text replaces the no-plans message in the same TextView and makes it visible.
     */
    private fun displaySubscriptionError(message: String?) {
        showNoSubscriptionAvailableText(true)
        noSubscriptionsText.text = message
    }
    companion object {
        /**
         * Shared across the whole process; true from launch until this activity is destroyed.
         */
        var isInvoked : Boolean = false
        const val SKIPPED_KEY = "SKIPPED_KEY"
        /**
         * Code that launching screens use to receive this screen's result.
         */
        const val REQUEST_CODE = 9102
        const val PAYMENT_REQUEST_CODE = 8102
        fun startActivityForResult(parentActivity: FragmentActivity, finishParent: Boolean) {
            val intent = Intent(parentActivity, SelectSubscriptionPlansActivity::class.java)
            isInvoked = true
            // Starts this screen before the parent may be finished below.
            parentActivity.startActivityForResult(intent, REQUEST_CODE)
            // finish the parent unless it is the login or register screen
            if(finishParent && parentActivity !is LoginActivity && parentActivity !is RegisterActivity) {
                parentActivity.finish()
            }
        }
    }
}
