/*
 * Screen that lists subscription plans and lets the user pick one or manage one already held.
 * onCreate reads the extras, sets up the list and background, and asks the presenter for the
 * available plans. displayAvailableSubscriptions stores them and then requests the user's own
 * subscriptions. displayUserSubscriptions hands both lists to the adapter, so the stored response
 * must already be in place when that callback arrives. Choosing a plan either opens a popup or
 * starts the confirmation screen for a result, and a RESULT_OK from that screen closes this one as
 * well.
 */
package uk.brinerix.template.mvp.subscriptionPlans

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.brightcove.inap_billing.models.PurchaseItem
import com.stripe.android.model.Card
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.SubscriptionPlansAdapter
import uk.brinerix.template.databinding.ActivitySubscriptionPlansBinding
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.GenericSubscription
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsView
import uk.brinerix.template.mvp.subscriptionPlans.confirmation.SubscriptionConfirmationActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils

class SubscriptionPlansActivity : BaseActivity(),
    PaymentMethodsView,
    SubscriptionPlansView,
    SubscriptionPlansAdapter.OnSubscriptionPlanClickedListener,
    View.OnClickListener {

    companion object {
        const val ARG_ASSET = "ARG_ASSET"
        const val ARG_SUBSCRIPTION_PLAN_ACTION = "ARG_SUBSCRIPTION_PLAN_ACTION"
        /**
         * Matched in onActivityResult to recognise the result coming back from the confirmation
         * screen.
         */
        const val REQUEST_CODE = 101
    }

    /**
     * Built on first use with this activity as its view; onDestroy detaches it.
     */
    private val presenter: SubscriptionPlansPresenter by lazy {
        SubscriptionPlansPresenter(this, CrmRepositoryImpl())
    }
    /**
     * Assigned in onCreate before any other use; later code in onCreate dereferences it with !!.
     */
    private var binding: ActivitySubscriptionPlansBinding? = null
    private var subscriptionPlanAction: SubscriptionPlanAction? = null
    /**
     * Held between the two presenter callbacks, because the adapter needs the available plans and
     * the user's subscriptions together.
     */
    private var availableSubscriptionsResponse: AvailableSubscriptionsResponse? = null
    private var subscriptionPlansAdapter: SubscriptionPlansAdapter? = null
    /**
     * Raised when a plan is chosen for purchase, so that the next displayUserSubscriptions forces
     * a full list refresh and then lowers it.
     */
    private var updateView: Boolean = false
    /**
     * Local copy of the user's subscriptions, checked for an active one whenever a new plan is
     * selected.
     */
    private val userSubscriptions = mutableListOf<Subscriptions>()
    private var content: Contents? = null

    enum class SubscriptionPlanAction {
        MANAGE_SUBSCRIPTION,
        UNDEFINED;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to landscape and phones to portrait, which is why the background
        // image below is chosen by the same App.isTablet check.
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscription_plans)
        val extras = intent.extras
        if (extras?.getParcelable<Parcelable>(ARG_ASSET) != null) {
            val parcels = extras.getParcelable<Parcelable>(ARG_ASSET)
            content = Parcels.unwrap(parcels)
        }
        // Runs only when extras exist. A missing key yields UNDEFINED, while absent extras leave
        // the action null, which onResume treats like UNDEFINED.
        extras?.let { ext ->
            subscriptionPlanAction =
                SubscriptionPlanAction.valueOf(ext.getString(ARG_SUBSCRIPTION_PLAN_ACTION, SubscriptionPlanAction.UNDEFINED.toString()))
        }
        setupActionBar(binding!!.toolbar)
        setToolbarContentDescription(
            binding!!.toolbar,
            getString(R.string.appium_manage_subscriptions_page_title),
            false
        )
        binding!!.skipLabel = presenter.loadString(getString(R.string.button_subscribe_later))
        binding!!.subscriptionPlansRv.layoutManager = LinearLayoutManager(this)
        subscriptionPlansAdapter =
            SubscriptionPlansAdapter(SubscriptionPlanAction.MANAGE_SUBSCRIPTION, this)
        binding!!.subscriptionPlansRv.adapter = subscriptionPlansAdapter
        binding!!.skipButton.setOnClickListener(this)
        binding!!.action = subscriptionPlanAction
        // Starts the loading chain: available plans reach displayAvailableSubscriptions, which
        // calls getUserSubscriptions, whose result reaches displayUserSubscriptions.
        presenter.getAvailableSubscriptions(
            this,
            presenter.loadString(getString(R.string.subscription_plan_interval)),
            presenter.loadString(getString(R.string.subscription_currency_text))
        )
        // Tablets use the horizontal image URL and phones the vertical one; without a background
        // image, a plain colour is applied instead.
        if (presenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    presenter.background?.horizontalImage?.urlHorizontal,
                    false
                )
            } else {
                ImageUtils.setImage(
                    binding!!.backgroundLayout.backgroundIv,
                    presenter.background?.verticalImage?.urlVertical,
                    false
                )
            }
        } else {
            binding!!.subscriptionPlansRl.setBackgroundColor(presenter.backgroundColor)
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * The error's details are discarded and the generic localized message is shown.
     */
    override fun onError(error: Error?) {
        showGenericError(null)
    }

    /**
     * Nothing is drawn yet; the list waits until the user's subscriptions have also arrived.
     */
    override fun displayAvailableSubscriptions(availableSubscriptionsResponse: AvailableSubscriptionsResponse?) {
        this.availableSubscriptionsResponse = availableSubscriptionsResponse
        presenter.getUserSubscriptions()
    }

    override fun displayNoSubscriptionAvailable() {
        showNoAvailableSubscriptions(true)
    }

    override fun displaySubscriptionsError(error: String?) {
        showGenericError(error)
    }

    /**
     * The empty-state view is hidden first, and null lists are replaced by empty ones before the
     * adapter receives them.
     */
    override fun displayUserSubscriptions(subscriptions: List<Subscriptions>?) {
        showNoAvailableSubscriptions(false)
        userSubscriptions.clear()
        userSubscriptions.addAll(subscriptions ?: listOf())
        subscriptionPlansAdapter?.setItems(
            availableSubscriptionsResponse?.data ?: listOf(),
            subscriptions ?: listOf()
        )
        if (updateView) {
            updateView = false
            subscriptionPlansAdapter?.notifyDataSetChanged()
        }
        // Example: with no items and action MANAGE_SUBSCRIPTION, the empty-state view hidden above
        // is shown again; with UNDEFINED or null it stays hidden and the list is simply empty.
        val noSubscriptionsAvail = subscriptionPlansAdapter?.itemCount == 0
        if (noSubscriptionsAvail) {
            if (subscriptionPlanAction == SubscriptionPlanAction.MANAGE_SUBSCRIPTION) {
                showNoAvailableSubscriptions(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume, so the title follows the action parsed in onCreate.
        title = when (subscriptionPlanAction) {
            SubscriptionPlanAction.MANAGE_SUBSCRIPTION -> presenter.loadString(getString(R.string.manage_subscription_key))
            else -> presenter.loadString(getString(R.string.subscription_plans_title))
        }
    }

    override fun onSubscriptionPlanSelected(selectedSubscription: GenericSubscription) {
        selectedSubscription?.let {
            SubscriptionConfirmationActivity.startActivityForResult(this, it, REQUEST_CODE)
        }
    }

    /**
     * Decision order: a plan bought before opens the manage popup with its payment gateway;
     * otherwise any active subscription opens the active-subscription popup; only when neither
     * applies does the confirmation screen start.
     */
    override fun onSubscriptionPlanBSelected(
        wasPreviouslyBought: Boolean,
        selectedSubscription: GenericSubscription,
        paymentGateway: String?
    ) {
        if (!wasPreviouslyBought) {
            val hasActiveSubscription = ListUtils.hasElement(userSubscriptions) { it.isSubscriptionActive }
            if (hasActiveSubscription) {
                PopupUtils.showPopupActiveSubscription(this, presenter)
            } else {
                // Raised before launching the confirmation screen so that the next arrival of user
                // subscriptions refreshes the whole list.
                updateView = true
                onSubscriptionPlanSelected(selectedSubscription)
            }
        } else {
            // show popup
            PopupUtils.showPopupManageSubscriptions(this, presenter, paymentGateway)
        }
    }

    /**
     * Only the skip button registers this listener, and it simply closes the screen.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.skip_button -> finish()
        }
    }

    // region Activity Callbacks

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the confirmation request closes this screen; a cancelled
        // confirmation leaves the plan list open.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // exit from the current activity
                finish()
            }
        }
    }

    // endregion

    private fun showNoAvailableSubscriptions(isVisible: Boolean) {
        // Shares the label and container with showGenericError, so the text is reset each time and
        // replaces any earlier error message.
        binding?.noSubscriptionsLabel?.text =
            presenter.loadString(getString(R.string.subscription_not_aviable))
        binding?.noAvailableSubscriptions?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * A null message falls back to the localized generic error text; the container is always made
     * visible.
     */
    private fun showGenericError(message: String?) {
        binding?.noSubscriptionsLabel?.text = message
            ?: presenter.loadString(getString(R.string.generic_error_message_an_error_ocurred))
        binding?.noAvailableSubscriptions?.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    override fun updateStaticText(terms: String?, policy: String?) {
        // not implemented
    }

    override fun onSubscriptionSuccess(
        successResponse: SuccessResponse?,
        purchaseItem: PurchaseItem?
    ) {
        // not implemented
    }

    override fun onStripeCustomerId(
        stripeCustomerIdResponse: StripeCustomerIdResponse?,
        card: Card?
    ) {
        // not implemented
    }
}
