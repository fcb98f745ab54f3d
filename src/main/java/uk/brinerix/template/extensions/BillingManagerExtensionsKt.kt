/*
 * Asks the billing manager for the subscription products behind a list of plans.
 */
package uk.brinerix.template.extensions

import com.brightcove.inap_billing.BillingManager
import com.brightcove.inap_billing.enums.SkuType
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse

fun BillingManager.getSubscriptionBillingItems(subscriptionData: List<AvailableSubscriptionsResponse.SubscriptionData>,
                                               callbackHandler: BillingManager.BillingItemsCallbackHandler) {
	// Plans without a gateway or product id are dropped, so the request may hold fewer ids than
	// there are plans.
	this.getBillingItems(SkuType.SUBS, subscriptionData.mapNotNull { it.googlePlayPaymentGateway?.productId }, callbackHandler)
}
