/*
 * Adds subscription callbacks to the base view, and only restoreSubscriptions lacks a default
 * empty body.
 */
package uk.brinerix.template.mvp.base

import uk.brinerix.template.models.dto.Subscriptions

interface RestoreSubscriptionsView : BaseView {
    fun onRenewSuccess() {}

    fun restoreSubscriptions(subscriptions: List<Subscriptions>?)

    fun onExpiredSubscriptions(subscriptions: List<Subscriptions>?) {}
}
