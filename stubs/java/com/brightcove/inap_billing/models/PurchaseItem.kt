package com.brightcove.inap_billing.models

import com.brightcove.inap_billing.states.PurchaseItemState

/**
 * Stand-in for the in-app billing library's purchase (package com.brightcove.inap_billing, which
 * no registry here serves), with the fields of Play Billing's Purchase.
 */
data class PurchaseItem(
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseToken: String,
    val purchaseState: PurchaseItemState,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    val originalJson: String,
    val signature: String
)
