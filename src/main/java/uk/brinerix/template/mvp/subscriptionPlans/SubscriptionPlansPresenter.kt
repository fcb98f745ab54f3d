/*
 * Runs each repository request on the io scheduler, delivers the result on the main thread, and
 * hands every Disposable to the base presenter. For the plans on sale it fills in missing
 * intervals and prices and stores the plans. When the context is a FragmentActivity, it then asks
 * the billing library for store prices before the view sees the plans. The view's loading
 * indicator is hidden as soon as a response or an error arrives. Once detach has cleared the view,
 * late callbacks do nothing because every view call is null-safe.
 */
package uk.brinerix.template.mvp.subscriptionPlans

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.states.PurchaseResult
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.NumberFormat
import java.util.Locale
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getSubscriptionBillingItems
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.UserSubscriptionsResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * Loads the subscription plans on sale and the user's own subscriptions for a
 * [SubscriptionPlansView].
 */
class SubscriptionPlansPresenter(private var view: SubscriptionPlansView?, crmRepository: CrmRepository) : BasePresenter(true) {

    /**
     * The crmRepository field belongs to the base presenter and must be set here, before any
     * request method runs.
     */
    init {
        this.crmRepository = crmRepository
    }

    /**
     * The plans on sale. A plan without an interval gets defaultPlanInterval, and one without a
     * formatted price gets its price in the screen's number format, after currencyText with
     * "{{CURRENCY}}" replaced by the plan's currency, and one that the store (Google Play) sells gets
     * the store's price. The plans are also stored for the rest of the app.
     */
    fun getAvailableSubscriptions(context: Context?, defaultPlanInterval: String?, currencyText: String?) {
        view?.displayLoading(true)
        // Uses the first locale of the configuration, which is the one the interface is shown in;
        // without a context, the JVM's default locale is used.
        val locale = context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()
        crmRepository.getAvailableSubscriptions(authToken, appLanguage, "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AvailableSubscriptionsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AvailableSubscriptionsResponse) {
                    view?.displayLoading(false)
                    // A null data list and null entries are dropped; when nothing is left, the
                    // view gets displayNoSubscriptionAvailable.
                    val plans = response.data?.filterNotNull() ?: emptyList()
                    plans.forEach { plan ->
                        if (plan.planInterval.isNullOrEmpty()) plan.planInterval = defaultPlanInterval
                        if (plan.formattedPrice.isNullOrEmpty()) {
                            // Example: currencyText "From {{CURRENCY}}", currency "GBP" and price
                            // 4.5 in en-GB give "From GBP 4.50". A null currencyText gives "GBP
                            // 4.50", and a null currency as well gives " 4.50", which is trimmed
                            // to "4.50".
                            val currency = (currencyText ?: CURRENCY_PLACEHOLDER).replace(CURRENCY_PLACEHOLDER, plan.currency ?: "")
                            // Always shows two decimals in the locale's style, for example 1234.5
                            // becomes "1,234.50" in en-GB and "1.234,50" in de-DE.
                            val price = NumberFormat.getNumberInstance(locale).apply {
                                minimumFractionDigits = 2
                                maximumFractionDigits = 2
                            }.format(plan.price)
                            plan.formattedPrice = "$currency $price".trim()
                        }
                    }
                    // The plans are stored after the interval and price are filled in, but before
                    // any store price is looked up.
                    replaceAvailableSubscriptions(plans)
                    // Only a FragmentActivity can query the billing library; with any other
                    // context the plans are shown with the prices set above.
                    val activity = context as? FragmentActivity
                    if (plans.isEmpty()) {
                        view?.displayNoSubscriptionAvailable()
                    } else if (activity == null) {
                        view?.displayAvailableSubscriptions(response)
                    } else {
                        // A plan that the store sells shows the store's price.
                        activity.getSubscriptionBillingItems(plans, object : BillingManager.BillingItemsCallback {
                            override fun onSuccessResult(result: PurchaseResult.Success) {
                                // A plan takes the store price of the SKU that matches its Google
                                // Play product id; a SKU with an empty price changes nothing.
                                plans.forEach { plan ->
                                    result.availableSkuDetails.firstOrNull { it.sku == plan.googlePlayPaymentGateway?.productId && it.price.isNotEmpty() }
                                        ?.let { plan.formattedPrice = it.price }
                                }
                                // filterNotNull builds a new list but keeps the same plan objects,
                                // so the changes made above also appear in response.data.
                                view?.displayAvailableSubscriptions(response)
                            }

                            // When the store has no data or fails, the plans are still shown with
                            // the prices filled in earlier.
                            override fun onEmptyResult(result: PurchaseResult.EmptyData) {
                                view?.displayAvailableSubscriptions(response)
                            }

                            // Loading results are ignored, so the view is updated only once, by
                            // the success, empty or error callback.
                            override fun onLoading(result: PurchaseResult.Loading) {}

                            override fun onError(result: PurchaseResult.Error) {
                                view?.displayAvailableSubscriptions(response)
                            }
                        })
                    }
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    // When isSessionExpired reports true, no error message is shown.
                    if (isSessionExpired(e)) return
                    view?.displaySubscriptionsError(ApiUtils.getErrorFromThrowable(e).description)
                }
            })
    }

    /**
     * The user's subscriptions: none for a user who is not signed in.
     */
    fun getUserSubscriptions() {
        // A user who is not signed in gets an empty list right away, with no request and no
        // loading indicator.
        if (!isUserLoggedIn()) {
            view?.displayUserSubscriptions(emptyList())
            return
        }
        view?.displayLoading(true)
        // A null account token is sent as an empty string, in the repository's profileToken
        // argument.
        crmRepository.getUserSubscriptions(authToken, appLanguage, "android", accountToken ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<UserSubscriptionsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: UserSubscriptionsResponse) {
                    view?.displayLoading(false)
                    view?.displayUserSubscriptions(response.data ?: emptyList())
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    if (isSessionExpired(e)) return
                    view?.displaySubscriptionsError(ApiUtils.getErrorFromThrowable(e).description)
                }
            })
    }

    /**
     * Clears the view after the base detach, so callbacks that arrive later have no view to reach.
     */
    public override fun detach() {
        super.detach()
        view = null
    }

    companion object {
        /**
         * The token in currencyText that is replaced by each plan's currency code.
         */
        private const val CURRENCY_PLACEHOLDER = "{{CURRENCY}}"
    }
}
