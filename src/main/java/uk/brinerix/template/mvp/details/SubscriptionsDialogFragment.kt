/*
 * Builds a dialog whose list fills in two requests. onViewCreated sets up the views and asks the
 * presenter for the available plans. displayAvailableSubscriptions narrows them to the asset's
 * products and, only if any remain, asks for the user's subscriptions. displayUserSubscriptions
 * then hands both lists to the adapter, so the list stays empty until that second answer arrives.
 * A pick from the adapter is checked against the user's subscriptions before the confirmation
 * screen opens through a launcher registered at construction, whose result goes to the callback.
 */
package uk.brinerix.template.mvp.details

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.adapters.SubscriptionPlansAdapter
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.GenericSubscription
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansPresenter
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansView
import uk.brinerix.template.mvp.subscriptionPlans.confirmation.SubscriptionConfirmationActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl

/**
 * The subscription plans that unlock an asset (those whose products the asset lists; every plan
 * when it lists none), beside those the user holds. A plan picked is bought on the confirmation
 * screen; the callback hears whether the purchase went through.
 */
class SubscriptionsDialogFragment : DialogFragment(), SubscriptionPlansView,
    SubscriptionPlansAdapter.OnSubscriptionPlanClickedListener {

    interface OnSubscriptionCallback {
        fun onSubscribed(isSubscribed: Boolean)
    }

    /**
     * Not kept in the arguments, so after the fragment is recreated it is null until set again,
     * and a purchase result then reaches no one.
     */
    private var onSubscriptionCallback: OnSubscriptionCallback? = null
    private val presenter by lazy { SubscriptionPlansPresenter(this, CrmRepositoryImpl()) }
    private var adapter: SubscriptionPlansAdapter? = null
    private var availableSubscriptions: List<AvailableSubscriptionsResponse.SubscriptionData> = emptyList()
    /**
     * Filled by displayUserSubscriptions and read again by onSubscriptionPlanBSelected, which
     * refuses a new purchase while any of these subscriptions is active.
     */
    private val userSubscriptions = mutableListOf<Subscriptions>()

    /**
     * Set in onViewCreated and null before it, so the display methods change nothing on screen
     * until then.
     */
    private var loading: ProgressBar? = null
    private var message: TextView? = null

    private val content: Contents? by lazy {
        arguments?.getParcelable<android.os.Parcelable>(ARG_CONTENT)?.let { Parcels.unwrap<Contents>(it) }
    }

    /**
     * Registered as a field because the activity result API needs registration before the fragment
     * reaches the created state; any result other than RESULT_OK, a cancel included, reports
     * false.
     */
    private val confirmationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onSubscriptionCallback?.onSubscribed(result.resultCode == Activity.RESULT_OK)
    }

    fun setOnSubscriptionCallback(callback: OnSubscriptionCallback?) {
        onSubscriptionCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before the dialog is built, so that the theme and the missing title take
        // effect.
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_subscriptions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loading = view.findViewById(R.id.loading_pb)
        message = view.findViewById(R.id.no_subscriptions_tv)
        view.findViewById<TextView>(R.id.subscriptions_title)?.text =
            presenter.loadString(getString(R.string.subscription_plans_title))
        view.findViewById<Button>(R.id.close_bt)?.apply {
            text = presenter.loadString(getString(R.string.btn_close))
            setOnClickListener { dismiss() }
        }
        adapter = SubscriptionPlansAdapter(SubscriptionPlansActivity.SubscriptionPlanAction.UNDEFINED, this)
        view.findViewById<RecyclerView>(R.id.subscriptions_rv)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@SubscriptionsDialogFragment.adapter
        }
        presenter.getAvailableSubscriptions(
            context,
            presenter.loadString(getString(R.string.subscription_plan_interval)),
            presenter.loadString(getString(R.string.subscription_currency_text))
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detach()
    }

    override fun displayLoading(isLoading: Boolean) {
        loading?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onError(error: Error?) {
        displaySubscriptionsError(error?.description)
    }

    override fun displayAvailableSubscriptions(availableSubscriptionsResponse: AvailableSubscriptionsResponse?) {
        // The product ids the asset lists, with null entries and null ids skipped; empty when
        // there is no content.
        val productIds = content?.storeProductIds?.mapNotNull { it?.productId }.orEmpty()
        val plans = availableSubscriptionsResponse?.data?.filterNotNull().orEmpty()
        // For example, with ids ["a"] a plan whose gateways list "b" and "a" is kept, and a plan
        // with no gateways is dropped; with no ids, every non-null plan stays.
        availableSubscriptions = if (productIds.isEmpty()) plans else plans.filter { plan ->
            plan.paymentGateways?.any { it?.productId in productIds } == true
        }
        if (availableSubscriptions.isEmpty()) {
            displayNoSubscriptionAvailable()
        } else {
            presenter.getUserSubscriptions()
        }
    }

    override fun displayNoSubscriptionAvailable() {
        message?.text = presenter.loadString(getString(R.string.subscription_not_aviable))
        message?.visibility = View.VISIBLE
    }

    override fun displayUserSubscriptions(subscriptions: List<Subscriptions>?) {
        userSubscriptions.clear()
        userSubscriptions.addAll(subscriptions.orEmpty())
        adapter?.setItems(availableSubscriptions, userSubscriptions)
        // The adapter may still show no rows for these lists, and then the same message as for no
        // plans appears.
        if (adapter?.itemCount == 0) displayNoSubscriptionAvailable()
    }

    override fun displaySubscriptionsError(error: String?) {
        // A null error text falls back to the generic error message.
        message?.text = error ?: presenter.loadString(getString(R.string.generic_error_message_an_error_ocurred))
        message?.visibility = View.VISIBLE
    }

    override fun onSubscriptionPlanSelected(selectedSubscription: GenericSubscription) {
        // A pick made while the fragment has no context is dropped.
        val context = context ?: return
        // When no intent is made, nothing is launched and the callback is not called.
        SubscriptionConfirmationActivity.createIntent(context, selectedSubscription)?.let { confirmationLauncher.launch(it) }
    }

    /**
     * A plan already bought is not bought again; a new one only while the user holds no active
     * subscription.
     */
    override fun onSubscriptionPlanBSelected(wasPreviouslyBought: Boolean, selectedSubscription: GenericSubscription, paymentGateway: String?) {
        // For example, a user with one active subscription who picks a plan not bought before gets
        // the manage-subscription message, and no purchase starts.
        if (wasPreviouslyBought || userSubscriptions.any { it.isActive }) {
            displaySubscriptionsError(presenter.loadString(getString(R.string.manage_subscription_key)))
            return
        }
        onSubscriptionPlanSelected(selectedSubscription)
    }

    companion object {
        private const val ARG_CONTENT = "ARG_CONTENT"

        /**
         * The content travels in the arguments so that it is still there when the system recreates
         * the fragment; content reads it back lazily.
         */
        @JvmStatic
        fun newInstance(content: Contents?) = SubscriptionsDialogFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_CONTENT, Parcels.wrap(content)) }
        }
    }
}
