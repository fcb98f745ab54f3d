/*
 * Helpers for lists of subscriptions and for removing list elements by condition.
 */
package uk.brinerix.template.extensions

import uk.brinerix.template.models.dto.Subscriptions

fun List<Subscriptions>?.hasAPaidSubscription(): Boolean {
	if (this == null) return false
	// True when any subscription's gateway is exactly "google play"; a null list gives false.
	return this.find {
		it.paymentGateway == "google play"
	} != null
}

/**
 * Removes every element that matches the condition.
 */
fun <T> MutableList<T>.removeOnCondition(condition: (T) -> Boolean) {
    removeAll(condition)
}
