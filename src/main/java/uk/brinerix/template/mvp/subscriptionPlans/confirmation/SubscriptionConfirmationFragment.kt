/*
 * Shows a confirmation screen for one subscription plan and runs its Google Play purchase.
 * newInstance stores the plan as a Parceler-wrapped argument, and the lazy subscriptionPlan reads
 * it back. onViewCreated fills the screen, wires the terms checkbox to the button, and routes
 * clicks through handlePurchaseClick into purchaseItem. A successful billing update logs a
 * "subscribe" analytics event and hands the first purchase to the presenter. onSubscriptionSuccess
 * confirms the purchase and closes the activity with RESULT_OK. The lazily built presenter
 * supplies labels, background and terms data, and receives this fragment back as its view.
 */
package uk.brinerix.template.mvp.subscriptionPlans.confirmation

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.enums.SkuType
import com.brightcove.inap_billing.extensions.billing
import com.brightcove.inap_billing.models.PurchaseItem
import com.brightcove.inap_billing.states.BillingState
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxbinding.widget.RxCompoundButton
import com.squareup.picasso.Picasso
import com.stripe.android.model.Card
import kotlinx.coroutines.launch
import org.parceler.Parcels
import rx.android.schedulers.AndroidSchedulers
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentSubscriptionConfirmationBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.getCCPAData
import uk.brinerix.template.extensions.setText
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsPresenter
import uk.brinerix.template.mvp.paymentMethods.PaymentMethodsView
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils

class SubscriptionConfirmationFragment : Fragment(), PaymentMethodsView, BillingManager.OnPurchaseUpdateListener {

    private lateinit var binding: FragmentSubscriptionConfirmationBinding

    /**
     * Unwrapped once on first access from the Parcel that newInstance stored under
     * SUBSCRIPTION_PLAN_ARG; every later read shares that object.
     */
    private val subscriptionPlan: AvailableSubscriptionsResponse.SubscriptionData? by lazy {
        Parcels.unwrap<AvailableSubscriptionsResponse.SubscriptionData>(arguments?.getParcelable(SUBSCRIPTION_PLAN_ARG))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSubscriptionConfirmationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays null when the fragment has no activity, in which case the analytics logging in
        // onPurchaseUpdated is skipped through the safe call.
        mFireBaseAnalytics = activity?.let { FirebaseAnalytics.getInstance(it) }

        // Tablets use the horizontal background image and phones use the vertical one.
        if (paymentMethodPresenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(binding.backgroundImage, paymentMethodPresenter.getBackground()?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding.backgroundImage, paymentMethodPresenter.getBackground()?.verticalImage?.urlVertical, false)
            }

        } else {
            // With no background image configured, the view shows the presenter's plain colour
            // instead.
            binding.backgroundImage.setBackgroundColor(paymentMethodPresenter.backgroundColor)
        }
        // The logo URL falls back to an empty string when settings have no logo. Picasso loads the
        // resized URL and shows R.drawable.logo_image if loading fails.
        uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(binding.appLogo, paymentMethodPresenter.appSettings?.logoImage?.url ?: "") { resizedImage ->
            Picasso.get().load(resizedImage).error(R.drawable.logo_image).into(binding.appLogo)
        }

        activity?.let { it ->
            it.let {
                // Plan labels are filled only when the plan argument was present. The headline
                // data is chosen by the activity's current configuration locale.
                subscriptionPlan?.apply {
                    binding.packageName.text = this.planName
                    binding.subscriptionPrice.text = this.formattedPrice
                    binding.renewalTime.text = paymentMethodPresenter.loadString(this.planInterval)
                    binding.subscriptionHeadline.setText(getCCPAData(it.resources.configuration.locale), paymentMethodPresenter)
                }
                // These defaults are set before the presenter's terms data arrives.
                // updateStaticText later overwrites the same three bindings.
                binding.termsConditionsText = paymentMethodPresenter.loadString(getString(R.string.settings_terms_and_conditions))
                binding.privacyPolicyText = paymentMethodPresenter.loadString(getString(R.string.settings_privacy))
                binding.agreeTermsText = paymentMethodPresenter.loadString(getString(R.string.agree_t_c_key))
            }
        }
        binding.subscriptionBtnText =
            paymentMethodPresenter.loadString(getString(R.string.subscription_proceed_with_payment_button))
        binding.setSubscriptionBtnClick { handlePurchaseClick() }

        // The button's enabled state follows the checkbox. RxBinding emits the current checked
        // state on subscribe, so an unchecked box disables the button from the start.
        RxCompoundButton.checkedChanges(binding.termsConditionsPrivacyPolicyCheckbox)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                binding.mainSubscribeBtn?.isEnabled = it
        }
    }

    private var isPurchaseInProgress = false
    private fun handlePurchaseClick() {
        // Plans without a Google Play gateway do nothing on click. Otherwise the loader is shown
        // before the purchase flow starts, using the gateway's productId.
        subscriptionPlan?.googlePlayPaymentGateway?.let {
            if (isPurchaseInProgress) {
                return
            }
            displayLoading(true)
            purchaseItem(it.productId)
            isPurchaseInProgress = false
        }
    }

    private fun purchaseItem(productID: String) {
        try {
            billing {
                // The listener must be registered before startPurchaseFlow so that the flow's
                // result reaches onPurchaseUpdated on this fragment.
                it?.setOnPurchaseUpdateListener(this)
                it?.startPurchaseFlow(
                    SkuType.SUBS,
                    object : BillingManager.StatusCallBack {
                        // Hit when the store reports the subscription as already valid. The error
                        // title is shown as a toast and the activity is finished, launched in
                        // lifecycleScope so it runs on the main thread and is dropped if the
                        // fragment is destroyed.
                        override fun onSubscriptionValid() {
                            lifecycleScope.launch {
                                onError(Error(paymentMethodPresenter.loadString(activity?.getString(R.string.subscription_error_title))))
                                activity?.finish()
                            }
                        }
                    },
                    productID
                )
            }

        } catch (e: Exception) {
            // Only exceptions thrown synchronously inside the billing block land here; they become
            // a generic error toast that also clears the loader.
            e.printStackTrace()
            onError(Error(paymentMethodPresenter.loadString(getString(R.string.error_occurred_key))))
        }
    }

    override fun displayLoading(isLoading: Boolean) {
        if (isLoading) {
            binding.loadingContainer?.visibility = View.VISIBLE
        } else if (!isLoading) {
            binding.loadingContainer?.visibility = View.GONE
        }
    }

    private var mFireBaseAnalytics: FirebaseAnalytics? = null

    override fun onSubscriptionSuccess(
        successResponse: SuccessResponse?,
        item: PurchaseItem?
    ) {
        // The BillingState passed to this callback is ignored. Any completion shows the server
        // description, sets RESULT_OK and finishes the activity.
        val onFinishConfirmPurchase: (BillingState) -> Unit = {
            activity?.let {
                Toast.makeText(it, successResponse?.description, Toast.LENGTH_SHORT).show()
                it.setResult(Activity.RESULT_OK)
                it.finish()
            }
        }
        billing {
            it?.confirmPurchase(item, onFinishConfirmPurchase)
        }
    }


    /**
     * Rebuilds the agreement sentence by swapping the loaded default terms and privacy labels for
     * the given ones. If the loaded agree text contains the loaded terms label, that occurrence
     * becomes terms; a null argument replaces the label with an empty string.
     */
    override fun updateStaticText(terms: String?, policy: String?) {
        val agreeText = paymentMethodPresenter.loadString(getString(R.string.agree_t_c_key))
            .replace(
                paymentMethodPresenter.loadString(resources.getString(R.string.settings_terms_and_conditions)),
                terms ?: ""
            )
            .replace(
                paymentMethodPresenter.loadString(resources.getString(R.string.settings_privacy)),
                policy ?: ""
            )
        binding.termsConditionsText = terms
        binding.privacyPolicyText = policy
        binding.agreeTermsText = agreeText
    }

    override fun onError(error: Error?) {

        // A detached fragment has no activity, and getString would fail, so errors are ignored
        // after detach.
        if (activity == null) {
            return
        }

        var description: String? = error.getDescriptionOrDefault()

        // Connectivity takes priority: without internet the no-internet message replaces whatever
        // description the error carried.
        if (!AppUtils.hasInternet()) {
            description =
                paymentMethodPresenter.loadString(getString(R.string.no_internet))
        }
        isPurchaseInProgress = false
        displayLoading(false)
        // The toast uses the application context, so it does not depend on this fragment's
        // activity.
        App.getInstance().context.showToast(description)
    }

    override fun onPurchaseUpdated(result: BillingState?, purchases: List<PurchaseItem>?) {
        // The loader is hidden for every result, including cancel and failure, while only OK with
        // at least one purchase goes further.
        displayLoading(false)

        if (result == BillingState.OK) {
            if (purchases?.isNotEmpty() == true) {

                // Only the first purchase is logged and sent to the presenter; any others in the
                // list are ignored.
                val purchase: PurchaseItem? = purchases.getOrNull(0)
                val bundle = Bundle()
                bundle.putString("package_name", activity?.packageName)
                bundle.putString("product_id", purchase?.sku)
                purchase?.let { bundle.putLong("start_date", it.purchaseTime) }
                // Price falls back to an empty string when the plan argument is missing.
                bundle.putString("price", subscriptionPlan?.formattedPrice ?: "")
                bundle.putString("payment_gateway", subscriptionPlan?.googlePlayPaymentGateway?.getGateway())
                bundle.putString("user_type", paymentMethodPresenter.userType)
                paymentMethodPresenter.addAccountProfileTokens(bundle)
                mFireBaseAnalytics?.logEvent("subscribe", bundle)

                purchase?.let {
                    // The third argument is always an empty string here, and nothing is sent when
                    // the first item is null.
                    paymentMethodPresenter.performPurchase(
                        subscriptionPlan?.googlePlayPaymentGateway,
                        subscriptionPlan?.planId, "", it
                    )
                }
            }
        }
    }

    companion object {
        fun newInstance(selectedSubscription: AvailableSubscriptionsResponse.SubscriptionData) = SubscriptionConfirmationFragment().apply {
            arguments = Bundle().apply {
                // Parceler wraps the plan so it fits in the arguments Bundle; subscriptionPlan
                // unwraps it with the same key.
                putParcelable(SUBSCRIPTION_PLAN_ARG, Parcels.wrap(selectedSubscription))
            }
        }
        const val SUBSCRIPTION_PLAN_ARG = "SUBSCRIPTION_DATA_ARG"
        private const val asciiOffset = 48
        private const val asciiOffsetChar = 97

        // Digits 0-9 followed by lowercase letters a-z
        private val symbols = CharArray(36).apply {
            for (idx in 0..9)
                this[idx] = (idx + asciiOffset).toChar()
            for (idx in 10..35)
                // Index 10 maps to 10 + 97 - 10 = 97, which is 'a', and index 35 maps to 122,
                // which is 'z'. Indexes 0 to 9 map to 48 to 57, which are '0' to '9'.
                this[idx] = (idx + asciiOffsetChar - 10).toChar()
        }
        const val NA = "N/A"
        private const val RESPONSE_CODE = 10
        private const val BUY_INTENT = "BUY_INTENT"
        private const val SUBSCRIPTION = "subs"
    }

    /**
     * Built on first access, which happens in onViewCreated, with this fragment as the view and a
     * new CrmRepositoryImpl.
     */
    private val paymentMethodPresenter: PaymentMethodsPresenter by lazy {
        PaymentMethodsPresenter(
            this,
            CrmRepositoryImpl()
        )
    }

    override fun onStripeCustomerId(
        stripeCustomerIdResponse: StripeCustomerIdResponse?,
        card: Card?
    ) {
    }

    override fun onResume() {
        super.onResume()
       // Runs on every resume, including the first one, which comes after onViewCreated has set
       // the default labels.
       paymentMethodPresenter.getTermsAndConditionsData()
    }

}
