/*
 * Callbacks that the payment methods presenter drives: purchase success along with its store item,
 * the Stripe customer ID paired with the card, and the terms and policy titles.
 */
package uk.brinerix.template.mvp.paymentMethods

import com.brightcove.inap_billing.models.PurchaseItem
import com.stripe.android.model.Card
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BaseView

/**
 * View contract for the payment methods screen
 */
interface PaymentMethodsView : BaseView {

    fun onSubscriptionSuccess(successResponse: SuccessResponse?, purchaseItem: PurchaseItem?)

    fun onStripeCustomerId(stripeCustomerIdResponse: StripeCustomerIdResponse?, card: Card?)

    fun updateStaticText(terms: String?, policy: String?)
}
