package com.brightcove.inap_billing.states

import com.brightcove.inap_billing.models.AvailableSkuDetails

/**
 * Stand-in for the in-app billing library's product lookup results (package
 * com.brightcove.inap_billing, which no registry here serves).
 */
sealed class PurchaseResult {
    data class Success(val availableSkuDetails: List<AvailableSkuDetails>) : PurchaseResult()
    object EmptyData : PurchaseResult()
    object Loading : PurchaseResult()
    data class Error(val code: Int, val message: String) : PurchaseResult()
}
