/*
 * Converts Google Play Billing library objects into this module's own model types and back, and
 * picks one sku string out of a purchase's sku list. Each list converter treats a null list as
 * empty and maps item by item. A Purchase is rebuilt from only its stored JSON and signature, so
 * items from toPurchaseItems can be turned back with toPurchases or toPurchase.
 */
package com.brightcove.inap_billing.extensions

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.brightcove.inap_billing.models.AvailableSkuDetails
import com.brightcove.inap_billing.models.BillingStateResult
import com.brightcove.inap_billing.models.PurchaseItem
import com.brightcove.inap_billing.states.BillingState
import com.brightcove.inap_billing.states.PurchaseItemState

/**
 * A null receiver yields an empty list, never null.
 */
fun List<SkuDetails>?.toAvailableSkuDetails() = this.orEmpty().map {
    AvailableSkuDetails(
        sku = it.sku,
        type = it.type,
        price = it.price,
        priceAmountMicros = it.priceAmountMicros,
        priceCurrencyCode = it.priceCurrencyCode,
        title = it.title,
        description = it.description,
        subscriptionPeriod = it.subscriptionPeriod,
        freeTrialPeriod = it.freeTrialPeriod,
        introductoryPrice = it.introductoryPrice,
        introductoryPriceAmountMicros = it.introductoryPriceAmountMicros,
        introductoryPricePeriod = it.introductoryPricePeriod,
        introductoryPriceCycles = it.introductoryPriceCycles,
        originalJson = it.originalJson
    )
}

fun List<Purchase>?.toPurchaseItems() = this.orEmpty().map {
    // The purchase state is taken by indexing PurchaseItemState's declaration order with the
    // library's integer code, so that order must match the codes; a code past the last constant
    // throws.
    PurchaseItem(
        packageName = it.packageName,
        sku = it.sku,
        purchaseTime = it.purchaseTime,
        purchaseToken = it.purchaseToken,
        purchaseState = PurchaseItemState.values()[it.purchaseState],
        developerPayload = it.developerPayload,
        isAcknowledged = it.isAcknowledged,
        isAutoRenewing = it.isAutoRenewing,
        originalJson = it.originalJson,
        signature = it.signature
    )
}

fun List<PurchaseItem>?.toPurchases() = this.orEmpty().map {
    Purchase(it.originalJson, it.signature)
}

fun PurchaseItem.toPurchase() = Purchase(this.originalJson, this.signature)

/**
 * A null purchasesList leaves result null, because the safe call skips the conversion and its
 * orEmpty.
 */
fun Purchase.PurchasesResult.toBillingStateResult() = BillingStateResult(
    result = this.purchasesList?.toPurchaseItems(),
    resultState = BillingState.fromCode(this.billingResult.responseCode)
)

/**
 * For skus ["", "gold"] this gives "gold"; an empty list gives "".
 */
val PurchaseHistoryRecord.sku: String
    get() = this.skus.purchaseSku

val Purchase.sku: String
    get() = this.skus.purchaseSku

// First non-empty sku of the list, or an empty string when there is none
val List<String>.purchaseSku: String
    get() = this.firstOrNull {
        !it.isNullOrEmpty()
    }.orEmpty()
