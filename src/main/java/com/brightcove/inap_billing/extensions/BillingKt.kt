package com.brightcove.inap_billing.extensions

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.brightcove.inap_billing.states.BillingState

/**
 * Builds a BillingClient with pending purchases enabled and starts its connection
 * @param listener: connection state listener
 * @param onPurchaseUpdated: called with the result and purchases on every purchase update
 * @returns BillingClient
 */
fun Activity.initBillingClient(
    listener: BillingClientStateListener,
    onPurchaseUpdated: (BillingResult, List<Purchase>?) -> Unit
): BillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener { result, purchases ->
    onPurchaseUpdated(result, purchases)
}.build().apply { startConnection(listener) }

/**
 * Starts in-app purchase flow by creating BillingFlowParams and launching Billing Flow in Activity context
 * @param billingClient: BillingClient instance
 * @param skuDetails: sku for the offer being purchased
 * @returns BillingResult
 */
fun Activity.startPurchaseFlow(billingClient: BillingClient?, skuDetails: SkuDetails): BillingResult? {
    val billingFlowParam = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
    // Returns null and launches nothing when billingClient is null.
    return billingClient?.launchBillingFlow(this, billingFlowParam)
}

/**
 * Converts billing response code into billing state
 * @returns BillingState
 */
fun BillingResult.toPurchaseState(): BillingState = BillingState.fromCode(responseCode)


/**
 * Confirms purchase using Google Play Billing lib.
 * @param purchases: The user purchase list after successful purchase
 * @param state: BillingState result for BillingFlow, success or failure
 */
fun BillingClient.confirmPurchase(
    purchases: List<Purchase>?,
    state: ((BillingState) -> Unit)? = null
) {
    // A null or empty list reports ERROR once and acknowledges nothing.
    if (purchases.isNullOrEmpty()) {
        state?.invoke(BillingState.ERROR)
        return
    }

    // state can fire once per purchase, so a caller may get several results. Already acknowledged
    // purchases report ERROR, and the others report their acknowledge result.
    purchases.forEach { purchase ->
        if (!purchase.isAcknowledged) {
            confirmNonConsumable(purchaseToken = purchase.purchaseToken, state = state)
        } else {
            state?.invoke(BillingState.ERROR)
        }
    }
}

/**
 * Confirms purchase using Google Play Billing lib.
 * @param purchase: The user purchase after successful purchase
 * @param state: BillingState result for BillingFlow, success or failure
 */
fun BillingClient.confirmPurchase(purchase: Purchase?, state: ((BillingState) -> Unit)? = null) {
    // Reports ERROR for a null purchase or one that is already acknowledged; only an
    // unacknowledged purchase is sent for acknowledgement.
    when {
        purchase == null -> {
            state?.invoke(BillingState.ERROR)
            return
        }
        !purchase.isAcknowledged -> confirmNonConsumable(purchaseToken = purchase.purchaseToken, state = state)
        else -> {
            state?.invoke(BillingState.ERROR)
        }
    }
}

/**
 * Confirms in-app purchase using Google Play Billing lib.
 * @param purchaseToken: Token of the purchase to acknowledge
 * @param state: BillingState result for BillingFlow, success or failure
 */
private fun BillingClient.confirmNonConsumable(
    purchaseToken: String,
    state: ((BillingState) -> Unit)? = null
) {
    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
    // The result arrives later in this callback, with its response code mapped to a BillingState;
    // nothing is reported before it.
    acknowledgePurchase(acknowledgeParams) {
        state?.invoke(BillingState.fromCode(it.responseCode))
    }
}
