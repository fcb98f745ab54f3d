package com.brightcove.inap_billing.models

import com.brightcove.inap_billing.states.BillingState

/**
 * Stand-in for the in-app billing library's purchases query result (package
 * com.brightcove.inap_billing, which no registry here serves): the purchases owned (null when the
 * query gave none) and the state of the query.
 */
data class BillingStateResult(
    val result: List<PurchaseItem>?,
    val resultState: BillingState
) {
    val purchases: List<PurchaseItem>?
        get() = result
}
