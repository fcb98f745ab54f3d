package uk.brinerix.template.models.dto

/**
 * Defines subscription-related metadata and display information.
 * Provides essential details about a subscription, including its plan, pricing, and payment options.
 */
interface GenericSubscription {
    /**
     * Every field can be changed through this interface except paymentGateways.
     */
    var id: String
    var headline: String
    var currency: String
    var formattedPrice: String
    var planName: String
    var planInterval: String
    var planId: String
    /**
     * Numeric price, held separately from the formattedPrice display text.
     */
    var price: Float
    val paymentGateways: List<AvailableSubscriptionsResponse.PaymentGateways>
}
