/*
 * Shows the payment gateways of the subscription plan passed in the intent, shows the form that
 * matches the chosen gateway, and starts a purchase through it. A voucher code goes straight to
 * presenter.performPurchase. For Stripe, handlePurchaseClick validates the card, the presenter
 * fetches a customer id, onStripeCustomerId calls getToken, and the token id is passed to
 * performPurchase. For Google Play, purchaseItem starts the billing flow, then onPurchaseUpdated
 * logs an analytics event and calls performPurchase with the purchase item. Two fields tie these
 * paths together: selectedPaymentGateway names the gateway, and canClickAgain blocks repeat taps
 * until a path fails or ends.
 */
package uk.brinerix.template.mvp.paymentMethods

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.enums.SkuType
import com.brightcove.inap_billing.extensions.billing
import com.brightcove.inap_billing.models.PurchaseItem
import com.brightcove.inap_billing.states.BillingState
import com.brightcove.inap_billing.states.PurchaseResult
import com.google.firebase.analytics.FirebaseAnalytics
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import java.util.Locale

import kotlin.jvm.JvmStatic

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PaymentGatewaysAdapter
import uk.brinerix.template.databinding.ActivityPaymentMethodsBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.custom.AvailablePurchase
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse.SubscriptionData
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.ValidationUtils

/**
 * [BaseActivity] Payment Methods screen
 */
class PaymentMethodsActivity : BaseActivity(), PaymentMethodsView, View.OnClickListener, PaymentGatewaysAdapter.OnPaymentMethodClickedListener, TextWatcher, BillingManager.OnPurchaseUpdateListener {

    /**
     * Created on first access, with this activity as its view and a new CRM repository.
     */
    private val presenter: PaymentMethodsPresenter by lazy { PaymentMethodsPresenter(this, CrmRepositoryImpl()) }
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private var binding: ActivityPaymentMethodsBinding? = null
    private var paymentGatewaysAdapter: PaymentGatewaysAdapter? = null

    private var content: Contents? = null
    private var subscriptionPlan: SubscriptionData? = null

    /**
     * handlePurchaseClick sets this to false. Validation failures, onError, a failed Stripe token
     * and the start of a Google Play flow set it back to true. On success the activity finishes
     * instead.
     */
    private var canClickAgain = true
    /**
     * Index into subscriptionPlan.paymentGateways. handlePurchaseClick, getToken and
     * onPurchaseUpdated read it to find the gateway. The onPaymentMethodSelected(0) call in
     * onCreate sets it to 0.
     */
    private var selectedPaymentGateway = 0

    /**
     * [BaseActivity] Init method
     *
     * @param savedInstanceState bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to sensor landscape and phones to sensor portrait.
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        // Every binding!! below depends on this assignment happening first.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_payment_methods)

        binding!!.confirmPurchaseBt.setOnClickListener(this)
        binding!!.confirmPurchaseBt.text = presenter.loadString(getString(R.string.confirm))

        val toolbar = (binding!!.root.findViewById(R.id.toolbar) as Toolbar)
        setupActionBar(toolbar)

        // Parceler unwraps both arguments. Without extras, content and subscriptionPlan stay null
        // and the adapter gets an empty list.
        val arguments = intent.extras
        if (arguments != null) {
            content = Parcels.unwrap<Contents>(arguments.getParcelable<Parcelable>(ARG_ASSET))
            subscriptionPlan = Parcels.unwrap<SubscriptionData>(arguments.getParcelable<Parcelable>(ARG_DATA))
        }

        binding!!.paymentMethodsRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        paymentGatewaysAdapter = PaymentGatewaysAdapter(this)
        paymentGatewaysAdapter!!.items = subscriptionPlan?.paymentGateways ?: listOf()
        binding!!.paymentMethodsRv.adapter = paymentGatewaysAdapter
        // Selects the first gateway so its form shows on open. It must run after the adapter is
        // attached, because it calls selectPaymentGateway on it.
        onPaymentMethodSelected(0)

        binding!!.cardHolderNameTil.hint = presenter.loadString(getString(R.string.credit_card_holder_name))
        binding!!.voucherTil.hint = presenter.loadString(getString(R.string.voucher_placeholder))

        // Removing the watcher before adding it keeps it from being attached twice. Both fields
        // share this activity as their watcher, so typing in either one clears the errors on both.
        binding!!.voucherTiet.removeTextChangedListener(this)
        binding!!.voucherTiet.addTextChangedListener(this)
        binding!!.voucherTiet.contentDescription = presenter.loadString(getString(R.string.voucher_placeholder))
        binding!!.cardHolderNameTiet.removeTextChangedListener(this)
        binding!!.cardHolderNameTiet.addTextChangedListener(this)
        binding!!.cardHolderNameTiet.contentDescription = presenter.loadString(getString(R.string.credit_card_holder_name))

        // Tablets use the horizontal image URL and phones the vertical one. Without a background
        // image, a plain color is set on the root layout instead.
        if (presenter.isBackgroundImage) {
            if (App.isTablet) {
                ImageUtils.setImage(binding!!.backgroundLayout.backgroundIv, presenter.background?.horizontalImage?.urlHorizontal, false)
            } else {
                ImageUtils.setImage(binding!!.backgroundLayout.backgroundIv, presenter.background?.verticalImage?.urlVertical, false)
            }
        } else {
            binding!!.paymentMethodsRl.setBackgroundColor(presenter.backgroundColor)
        }

        // Registers this activity for purchase updates and asks for SKU details of the first
        // gateway's productId, whatever gateway is selected. On a non-empty result, only the first
        // detail is used: null fields become "" in the AvailablePurchase, which is then shown by
        // onPurchaseInfoAvailable. Empty, loading and error results do nothing.
        billing(this) {
            it?.setOnPurchaseUpdateListener(this)
            it?.getBillingItems(SkuType.SUBS, listOf(subscriptionPlan?.paymentGateways?.firstOrNull()?.productId
                    ?: ""), BillingManager.BillingItemsCallbackHandler.createBillingItemsCallbackHandler(this, object : BillingManager.BillingItemsCallback {
                override fun onSuccessResult(result: PurchaseResult.Success) {
                    if (result.availableSkuDetails.isNotEmpty()) {
                        val detail = result.availableSkuDetails.firstOrNull()
                        val purchase = AvailablePurchase(detail?.productId ?: "", detail?.type ?: "",
                                detail?.price ?: "", detail?.priceCurrencyCode ?: "", detail?.title ?: "", detail?.description ?: "")
                        onPurchaseInfoAvailable(purchase)
                    }
                }
                override fun onEmptyResult(result: PurchaseResult.EmptyData) {}
                override fun onLoading(result: PurchaseResult.Loading) {}
                override fun onError(result: PurchaseResult.Error) {}
            }))
        }
    }

    /**
     * [PaymentMethodsView] Mostly used to display/hide loading
     *
     * @param show should display loading or not
     */
    override fun displayLoading(show: Boolean) {
        binding?.loadingContainer?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * [PaymentMethodsView] Method called in case of an error  that occurs when trying to perform the network call
     *
     * @param error error details
     */
    override fun onError(error: Error?) {
        // If there is no connection, the no-internet text replaces the error description.
        var string = error.getDescriptionOrDefault()
        if (!AppUtils.hasInternet()) {
            string = presenter.loadString(getString(R.string.no_internet))
        }
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
        // Lets the user try the purchase again after any backend failure.
        canClickAgain = true
    }

    /**
     * [PaymentMethodsView] Called when the subscription has been successfully authorized
     *
     * @param successResponse success response body
     * @param purchaseItem purchase item reference
     */
    override fun onSubscriptionSuccess(successResponse: SuccessResponse?, purchaseItem: PurchaseItem?) {
        // After the backend accepts the subscription, the purchase item is passed on to the
        // billing manager to confirm. Voucher and Stripe purchases reach performPurchase with null
        // as the item.
        billing(this) { it?.confirmPurchase(purchaseItem) }

        if (successResponse?.description != null) {
            Toast.makeText(this, successResponse.description, Toast.LENGTH_SHORT).show()
        }

        // Reports success to the calling activity before closing.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onResume() {
        super.onResume()

        // The title comes from the presenter's string lookup and is set again on every resume.
        title = presenter.loadString(getString(R.string.select_payment_method))
    }

    /**
     * Click listener for the buttons
     *
     * @param view clicked view reference
     */
    override fun onClick(view: View) {
        when (view.id) {
            // The confirm button is the only view given this listener in onCreate.
            R.id.confirm_purchase_bt -> handlePurchaseClick()
            else -> Toast.makeText(this, "todo: action click on " + "PaymentMethodsActivity", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tries to perform a purchase through any gateway that ay be selected, or display validation errors per case
     */
    private fun handlePurchaseClick() {
        // Drops taps while a purchase is already in progress.
        if (!canClickAgain) {
            return
        }
        canClickAgain = false

        // Uses the name of the gateway at the selected index; a missing plan or list gives "".
        when (subscriptionPlan?.paymentGateways?.get(selectedPaymentGateway)?.gateway ?: "") {
            GATEWAY_VOUCHER ->
                if (binding?.voucherTiet?.text?.isEmpty() == true) {
                    binding?.voucherTil?.error = "required field"
                    canClickAgain = true
                } else {
                    presenter.performPurchase(subscriptionPlan, selectedPaymentGateway, binding?.voucherTiet?.text.toString(), null)
                }

            GATEWAY_GOOGLE_PLAY -> {
                // Uses the first gateway's productId, not the selected index. The flag is reset at
                // once because the result arrives later through onPurchaseUpdated.
                purchaseItem(subscriptionPlan?.paymentGateways?.firstOrNull()?.productId ?: "")
                canClickAgain = true
            }

            GATEWAY_STRIPE -> {
                val card = binding?.cardMultilineWidget?.card
                // The card and the holder name must both be valid. If either check fails, the
                // error is shown on the holder name field.
                if (card != null && card.validateCard() && ValidationUtils.isValidName(binding?.cardHolderNameTiet?.text.toString())) {
                    binding?.cardHolderNameTil?.isErrorEnabled = false
                    card.setName(binding?.cardHolderNameTiet?.text.toString())
                    // The customer id comes back through onStripeCustomerId, which receives this
                    // same card.
                    presenter.getStripeCustomerId(card)
                } else {
                    binding?.cardHolderNameTil?.error = presenter.loadString(resources.getString(R.string.invalid_credit_card_holder_name))
                    canClickAgain = true
                }
            }
        }
    }

    /**
     * Creates a Stripe token for the card and performs the purchase with it
     *
     * @param card validated card reference
     * @param stripeKey Stripe publishable key
     */
    private fun getToken(card: Card?, stripeKey: String?) {
        // The Stripe client is built with the key from the backend's customer id response.
        val stripe = Stripe(this, stripeKey)
        stripe.createToken(card ?: Card("", 1, 1, ""), object : TokenCallback {
            override fun onSuccess(token: Token) {
                // The token id takes the same argument slot that the voucher text uses.
                presenter.performPurchase(subscriptionPlan, selectedPaymentGateway, token.id, null)
            }
            override fun onError(error: Exception) {
                Toast.makeText(this@PaymentMethodsActivity, error.localizedMessage, Toast.LENGTH_LONG).show()
                canClickAgain = true
            }
        })
    }

    /**
     * [PaymentMethodsView] Called when the stripe customer id has been generated
     *
     * @param responseBody response body
     */
    override fun onStripeCustomerId(responseBody: StripeCustomerIdResponse?, card: Card?) {
        // Links the presenter's customer id result to token creation, which finishes the Stripe
        // path.
        getToken(card, responseBody?.data?.stripeKey)
    }

    /**
     * [PaymentGatewaysAdapter.OnPaymentMethodClickedListener] Called when a payment method has been selected
     *
     * @param position position in paymentMethods list that has been selected
     */
    override fun onPaymentMethodSelected(position: Int) {
        selectedPaymentGateway = position
        // Order: hide the keyboard, highlight the item, hide every form, then show only the one
        // for the chosen gateway.
        hideKeyboard()
        paymentGatewaysAdapter?.selectPaymentGateway(position)
        hideForms(binding?.contentContainerLl)

        val gateway = subscriptionPlan?.paymentGateways?.get(position)?.gateway ?: ""
        // The name is lowercased with the default locale before comparing, because the gateway
        // constants are lowercase.
        when (gateway.toLowerCase(Locale.getDefault())) {
            GATEWAY_VOUCHER -> binding?.voucherContainerLl?.visibility = View.VISIBLE

            GATEWAY_GOOGLE_PLAY -> {
                // Queries SKU details again. The Google Play container becomes visible only when
                // onPurchaseInfoAvailable runs on a non-empty result.
                billing(this) {
                    it?.getBillingItems(SkuType.SUBS, listOf(subscriptionPlan?.paymentGateways?.firstOrNull()?.productId
                            ?: ""), BillingManager.BillingItemsCallbackHandler.createBillingItemsCallbackHandler(this, object : BillingManager.BillingItemsCallback {
                        override fun onSuccessResult(result: PurchaseResult.Success) {
                            if (result.availableSkuDetails.isNotEmpty()) {
                                val detail = result.availableSkuDetails.firstOrNull()
                                val purchase = AvailablePurchase(detail?.productId ?: "", detail?.type ?: "",
                                        detail?.price ?: "", detail?.priceCurrencyCode ?: "", detail?.title ?: "", detail?.description ?: "")
                                onPurchaseInfoAvailable(purchase)
                            }
                        }
                        override fun onEmptyResult(result: PurchaseResult.EmptyData) {}
                        override fun onLoading(result: PurchaseResult.Loading) {}
                        override fun onError(result: PurchaseResult.Error) {}
                    }))
                }
            }

            GATEWAY_STRIPE -> binding?.creditCardContainerLl?.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a purchase flow based on a SKU
     *
     * @param SKU google play sku to purchase against
     */
    private fun purchaseItem(SKU: String) {
        billing(this) {
            // If the subscription is not valid, onError is called with the localized error title,
            // which also resets canClickAgain.
            it?.startPurchaseFlow(SkuType.SUBS, object: BillingManager.StatusCallBack {
                override fun onSubscriptionValid(valid: Boolean) {
                    if (!valid) {
                        onError(Error(presenter.loadString(getString(R.string.subscription_error_title))))
                    }
                }
            }, SKU)
        }
    }

    /**
     * Hides all the form containers so that when displaying the selected one no interfering is done
     *
     * @param form container to hide
     */
    private fun hideForms(form: LinearLayout?) {
        // Clears field errors first, so a newly shown form starts without stale messages.
        clearErrorText()
        // A null container gives -1, which skips the loop. Otherwise every direct child is set to
        // GONE.
        val childCount = form?.childCount ?: -1
        if (childCount > 0) {
            var i = 0
            while (i < childCount) {
                form?.getChildAt(i)?.visibility = View.GONE
                i++
            }
        }
    }

    /**
     * Hides the soft keyboard
     */
    private fun hideKeyboard() {
        val currentFocus = currentFocus
        // The safe cast gives null if the service is not an InputMethodManager, and then nothing
        // is hidden.
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (currentFocus != null && inputManager != null) {
            // Needs a focused view, because its window token tells the input manager which window
            // to close the keyboard for.
            inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    /**
     * Remove error when the text is modified
     *
     * @param sequence edit text text
     */
    override fun onTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {
        // Clears both fields' errors, whichever field changed.
        clearErrorText()
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun afterTextChanged(editable: Editable) {}

    /**
     * Removes the error test or from text input layouts
     */
    private fun clearErrorText() {
        // Turning off isErrorEnabled removes the error text and its space from each layout.
        binding?.cardHolderNameTil?.isErrorEnabled = false
        binding?.voucherTil?.isErrorEnabled = false
    }

    /**
     * Update the UI with the received information such as price, description, etc.
     *
     * @param availablePurchase the available purchase details
     */
    internal fun onPurchaseInfoAvailable(availablePurchase: AvailablePurchase) {
        // Fills the Google Play form from the SKU details. The three subscription labels come from
        // the presenter's strings, not from the SKU.
        binding?.googlePlayContainerLl?.visibility = View.VISIBLE
        binding?.googlePlayTitle?.text = availablePurchase.title
        binding?.googlePlayDescription?.text = availablePurchase.description
        binding?.googlePlayPrice?.text = availablePurchase.price
        binding?.subscriptionName?.text = presenter.loadString(getString(R.string.subscription_plan_name))
        binding?.subscriptionPeriod?.text = presenter.loadString(getString(R.string.subscription_plan_period))
        binding?.subscriptionPrice?.text = presenter.loadString(getString(R.string.subscription_plan_price))
    }

    /**
     * Called when a google play purchase has been completed and the confirmation is needed
     *
     * @param responseCode response code with details about the result
     * @param purchases purchased item SKUs
     */
    override fun onPurchaseUpdated(responseCode: BillingState?, purchases: MutableList<PurchaseItem>?) {
        // Acts only on an OK state with at least one purchase. Every other state is ignored.
        when (responseCode) {
            BillingState.OK ->
                if (purchases?.isNotEmpty() == true) {
                    val item = purchases.firstOrNull()

                    // purchaseTime becomes -1 when there is no item. The presenter then adds
                    // account profile tokens to the same bundle before the event is logged.
                    val eventBundle = Bundle().apply {
                        putString("package_name", item?.packageName ?: "")
                        putLong("start_date", item?.purchaseTime ?: -1)
                        putString("price", subscriptionPlan?.formattedPrice ?: "")
                        putString("payment_gateway", subscriptionPlan?.paymentGateways?.get(selectedPaymentGateway)?.gateway ?: "")
                        putString("user_type", presenter.userType)
                        presenter.addAccountProfileTokens(this)
                    }
                    mFirebaseAnalytics?.logEvent("subscribe", eventBundle)

                    // The backend call gets "" in the voucher/token slot and the first purchase
                    // item in the last argument.
                    presenter.performPurchase(subscriptionPlan, selectedPaymentGateway, "", purchases.firstOrNull())
                }
            else -> {}
        }
    }

    /**
     * @see BaseActivity.onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // The presenter is detached after the base class has been destroyed.
        presenter.detach()
    }

    override fun updateStaticText(terms: String?, privacy: String?) {}

    companion object {
        /**
         * Intent extra keys that onCreate reads to unwrap the content and the subscription plan.
         */
        const val ARG_ASSET = "ARG_ASSET"
        const val ARG_DATA = "ARG_DATA"

        /**
         * Compared against gateway names. onPaymentMethodSelected lowercases the name first;
         * handlePurchaseClick compares it exactly as stored.
         */
        const val GATEWAY_STRIPE = "stripe"
        const val GATEWAY_VOUCHER = "voucher"
        const val GATEWAY_GOOGLE_PLAY = "google play"

        /**
         * Data binding calls this for the setTextStyle attribute. It loads the bold font path when
         * selected and the normal one otherwise, creating the typeface from assets on each call.
         */
        @JvmStatic
        @BindingAdapter("setTextStyle")
        fun setTextStyle(textView: TextView, selected: Boolean) {
            textView.typeface = Typeface.createFromAsset(textView.context.assets, textView.context.getString(if (selected) R.string.font_path_bold else R.string.font_path_normal))
        }

        const val BUY_INTENT = "BUY_INTENT"
        const val ITEM_ID_LIST = "ITEM_ID_LIST"
        const val INAPP_PURCHASE = "inapp"
        const val BILLING_PACKAGE = "com.android.vending"
        const val BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND"
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val SUBSCRIPTION = "subs"
        const val DETAILS_LIST = "DETAILS_LIST"
        private const val RESPONSE_CODE = 10
        /**
         * Holds 36 characters, filled once by the init block below.
         */
        private val symbols = CharArray(36)

        init {
            // digits '0'-'9' followed by letters 'a'-'z'
            var i = 0
            while (true) {
                // Writes 48 + i: i = 0 gives 48, and i = 9 gives 57. The loop stops when ++i
                // reaches 10, so indices 0 to 9 are filled.
                symbols[i] = (48 + i).toChar()
                if (++i > 9) {
                    break
                }
            }
            i = 10
            while (true) {
                // Writes 97 + i - 10: i = 10 gives 97, and i = 35 gives 122. The loop stops when
                // ++i reaches 36, so indices 10 to 35 are filled.
                symbols[i] = (97 + i - 10).toChar()
                if (++i > 35) {
                    break
                }
            }
        }
    }
}
