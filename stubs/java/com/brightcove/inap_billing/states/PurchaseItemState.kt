package com.brightcove.inap_billing.states

/**
 * Stand-in for the in-app billing library's purchase states (package com.brightcove.inap_billing,
 * which no registry here serves), in the order of the Play Billing purchase state codes (0, 1, 2).
 */
enum class PurchaseItemState {
    UNSPECIFIED_STATE,
    PURCHASED,
    PENDING
}
