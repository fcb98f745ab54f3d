package uk.brinerix.template.models.custom

/**
 * A product on sale in the store, as the payment screen shows it.
 */
data class AvailablePurchase(
    val productId: String,
    val type: String,
    val price: String,
    val priceCurrencyCode: String,
    val title: String,
    val description: String?
)
