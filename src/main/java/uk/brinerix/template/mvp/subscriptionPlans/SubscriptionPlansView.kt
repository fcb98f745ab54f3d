package uk.brinerix.template.mvp.subscriptionPlans

import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.mvp.base.BaseView

/**
 * A screen that lists the subscription plans on sale, beside those the user holds.
 */
interface SubscriptionPlansView : BaseView {
    fun displayAvailableSubscriptions(availableSubscriptionsResponse: AvailableSubscriptionsResponse?)
    fun displayNoSubscriptionAvailable()
    fun displayUserSubscriptions(subscriptions: List<Subscriptions>?)
    fun displaySubscriptionsError(error: String?)
}
