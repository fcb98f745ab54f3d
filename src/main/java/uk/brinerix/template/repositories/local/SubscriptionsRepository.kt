package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse

/**
 * The subscriptions the app offers, as last fetched.
 */
interface SubscriptionsRepository {
    val availableSubscriptions: List<AvailableSubscriptionsResponse.SubscriptionData>

    /**
     * The given subscriptions replace the stored ones.
     */
    fun setAvailableSubscriptions(subscriptions: List<AvailableSubscriptionsResponse.SubscriptionData>)
}
