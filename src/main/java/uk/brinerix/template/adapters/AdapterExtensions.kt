/*
 * Merges subscriptions: receiver items first in order, then user subscriptions whose planId none
 * matches. Example: plans A,B plus user B,C give A,B,C.
 */
package uk.brinerix.template.adapters

import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.GenericSubscription
import uk.brinerix.template.models.dto.Subscriptions

fun List<AvailableSubscriptionsResponse.SubscriptionData>.combineWithLegacy(userSubscriptions: List<Subscriptions>): List<GenericSubscription> = this + userSubscriptions.filter { userSubscription -> this.none { it.planId == userSubscription.planId } }
