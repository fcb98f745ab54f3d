/*
 * Backs the payment methods screen by loading the terms and privacy policy titles from the CMS and
 * by sending purchase and Stripe customer requests to the CRM repository. The static text loads as
 * a chain: getTermsAndConditionsData shows the loading indicator and stores the terms title, then
 * getPrivacyPolicy stores the policy title, hides the indicator and pushes both titles to the
 * view. Every subscription is registered through addDisposable, and results are delivered on the
 * main thread. detach nulls the view, so callbacks that arrive afterwards reach nothing.
 */
package uk.brinerix.template.mvp.paymentMethods

import com.brightcove.inap_billing.models.PurchaseItem
import com.stripe.android.model.Card
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * Presenter for the payment methods view
 */
class PaymentMethodsPresenter(private var view: PaymentMethodsView?, private val repository: CrmRepository) : BasePresenter(true) {

    /**
     * Stays empty when there is no terms slug or the terms fetch fails, and is then sent to the
     * view as "" alongside the policy title.
     */
    private var termsText: String = ""
    private var policyText: String = ""

    /**
     * To obtain terms and conditions data
     */
    fun getTermsAndConditionsData(): Unit? {
        // check if terms and conditions are available
        view?.displayLoading(true)
        // `length ?: 0 > 0` parses as `(length ?: 0) > 0`, so a null slug and an empty slug both
        // skip the fetch.
        if (appSettings?.termsAndConditionsSlug != null && appSettings?.termsAndConditionsSlug?.length ?: 0 > 0) {
            // Fetch static page data for terms and conditions from CMS
            cmsrepository.fetchStatic(appLanguage, appSettings?.termsAndConditionsSlug, "android")?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<StaticResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(t: StaticResponse) {
                            termsText = t.title
                            // chain api
                            getPrivacyPolicy()
                        }

                        // A terms failure is not reported to the view; the chain still moves on so
                        // that the policy step can hide the loading indicator.
                        override fun onError(e: Throwable) {
                            // chain api
                            getPrivacyPolicy()
                        }
                    })
        } else {
            // With no terms slug, the method goes straight to the policy step, which is the step
            // that hides the indicator.
            getPrivacyPolicy()
        }
        return Unit
    }

    /**
     * The second step of the chain. Its success, error and no-slug branches each hide the loading
     * indicator shown by the terms step.
     */
    fun getPrivacyPolicy(): Unit? {

        // check if privacy policy is available
        if (appSettings?.privacyPolicySlug != null && appSettings?.privacyPolicySlug?.length ?: 0 > 0) {
            // Fetch static page data for privacy policy from CMS
            cmsrepository.fetchStatic(appLanguage, appSettings?.privacyPolicySlug, "android")?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<StaticResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(t: StaticResponse) {
                            view?.displayLoading(false)
                            policyText = t.title
                            // Only this success path hands the titles to the view, so a stored
                            // terms title is never shown if the policy fetch fails or there is no
                            // policy slug.
                            view?.updateStaticText(termsText, policyText)
                        }

                        override fun onError(e: Throwable) {
                            view?.displayLoading(false)
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    })
        } else {
            // No policy slug means the indicator is hidden and updateStaticText is not called.
            view?.displayLoading(false)
        }
        return Unit
    }

    /**
     * To make a purchase subscription for a particular plan (and payment gateway) for a user
     */
    fun performPurchase(productID: String?, purchaseType: String?, paymentGateway: String?, storeProductID: String?, paymentMethodToken: String?, purchaseItem: PurchaseItem?) {
        // check if view exists
        if (view == null) {
            // With no view attached, the method returns before any loading state is shown or any
            // request is sent.
            return
        }
        view?.displayLoading(true)
        // Null arguments become "" through orEmpty, and the store purchase token falls back to ""
        // when purchaseItem is null. For example, productID null with purchaseType "SVOD" sends ""
        // and "SVOD".
        repository.performPurchase(authToken, appLanguage, accountToken.orEmpty(), "android", productID.orEmpty(), purchaseType.orEmpty(), paymentGateway.orEmpty(), storeProductID.orEmpty(), paymentMethodToken.orEmpty(), purchaseItem?.purchaseToken ?: "")?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<SuccessResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(t: SuccessResponse) {
                        view?.displayLoading(false)
                        // The response is returned to the view together with the same purchaseItem
                        // that was passed in.
                        view?.onSubscriptionSuccess(t, purchaseItem)
                    }

                    override fun onError(e: Throwable) {
                        // When isSessionExpired returns true, the callback stops here, so the
                        // loading indicator is left as it is and no error reaches the view.
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
    }

    /**
     * To make a purchase subscription for a particular plan for a user - overloaded method
     */
    fun performPurchase(subscriptionPlan: AvailableSubscriptionsResponse.SubscriptionData?, selectedPaymentGateway: Int, token: String?, purchaseItem: PurchaseItem?) {
        // check for store product ID provided
        val paymentGateway = if (subscriptionPlan != null)
            // selectedPaymentGateway is an index into the plan's gateway list, and a null plan
            // gives a null gateway.
            subscriptionPlan.paymentGateways?.get(selectedPaymentGateway)
        else
            null
        // The gateway's productId is used when it is non-empty; otherwise the token is used. For
        // example, productId "" with token "tok_1" sends "tok_1" as both the store product ID and
        // the payment method token.
        val storeProductID = if (paymentGateway != null && paymentGateway.productId?.length ?: 0 > 0)
            paymentGateway.productId
        else
            token
        // The purchase type is fixed to "SVOD", and a null plan or gateway turns into an empty
        // plan ID or an empty gateway name.
        performPurchase(subscriptionPlan?.planId
                ?: "", "SVOD", paymentGateway?.gateway ?: "", storeProductID, token, purchaseItem)
    }

    /**
     * To make a purchase subscription for a particular plan (and payment gateway) for a user - overloaded method
     */
    fun performPurchase(paymentGateway: AvailableSubscriptionsResponse.PaymentGateways?, planId: String?, token: String?, purchaseItem: PurchaseItem?) {
        // check for store product ID provided
        val storeProductID = if (paymentGateway != null && paymentGateway.productId?.length ?: 0 > 0)
            paymentGateway.productId
        else
            token
        // Unlike the other overload, this one passes a nullable planId and gateway through as they
        // are, and the primary overload then converts null to "".
        performPurchase(planId, "SVOD", paymentGateway?.gateway, storeProductID, token, purchaseItem)
    }

    /**
     * To obtain the Stripe customer ID for the current user
     */
    fun getStripeCustomerId(card: Card) {
        view?.displayLoading(true)
        // The card is not sent with this request; it is only handed back to the view together with
        // the customer ID response.
        repository.getStripeCustomerId(authToken, appLanguage, accountToken.orEmpty(), "android")?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<StripeCustomerIdResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(t: StripeCustomerIdResponse) {
                        view?.displayLoading(false)
                        view?.onStripeCustomerId(t, card)
                    }

                    override fun onError(e: Throwable) {
                        // As in performPurchase, a session-expired error ends the callback without
                        // hiding the loading indicator.
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }

                })
    }

    override fun detach() {
        super.detach()
        // The indicator is hidden while the view is still referenced; once view is null, pending
        // callbacks cannot clear it.
        view?.displayLoading(false)
        view = null
    }
}
