package com.brightcove.inap_billing.models

/**
 * Stand-in for the in-app billing library's product details (package com.brightcove.inap_billing,
 * which no registry here serves), with the fields of Play Billing's SkuDetails.
 */
data class AvailableSkuDetails(
    val sku: String,
    val type: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val title: String,
    val description: String,
    val subscriptionPeriod: String,
    val freeTrialPeriod: String,
    val introductoryPrice: String,
    val introductoryPriceAmountMicros: Long,
    val introductoryPricePeriod: String,
    val introductoryPriceCycles: Int,
    val originalJson: String
) {
    /** The product's id in the store: the sku. */
    val productId: String get() = sku
}
