package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName

/**
 * Represents various feature flags and their status.
 *
 * @property stripeCouponsStr Indicates whether Stripe coupons are enabled (disabled when missing or 0).
 * @property rateThisAppStr Indicates whether the "Rate This App" feature is enabled (disabled when missing or 0).
 * @property detailsShowAllGenresStr Indicates whether to show all genres in details (disabled when missing or 0).
 * @property myStuffPurchases Indicates whether purchases for the "My Stuff" section are enabled (1 for enabled, 0 for disabled).
 * @property multipleLanguages Indicates whether multiple language support is enabled (1 for enabled, 0 for disabled).
 * @property showNumberUsersRated Indicates whether to show the number of users who have rated an item (1 for enabled, 0 for disabled).
 * @property transactionHistory Indicates whether transaction history is enabled (1 for enabled, 0 for disabled).
 * @property cacheKeysEnabled Indicates whether [CacheKeys] is enabled (1 for enabled, 0 for disabled).
 */
data class FeatureFlags(
    @SerializedName(value = "stripe_coupons") var stripeCouponsStr: String?,
    @SerializedName(value = "rate_this_app") var rateThisAppStr: String?,
    @SerializedName(value = "details_show_all_genres") var detailsShowAllGenresStr: String?,
    @SerializedName(value = "my_stuff_purchases") var myStuffPurchases: Int?,
    @SerializedName(value = "multiple_languages") var multipleLanguages: Int?,
    @SerializedName(value = "show_number_users_rated") var showNumberUsersRated: Int?,
    @SerializedName(value = "transaction_history") var transactionHistory: Int?,
    @SerializedName(value = "cache_keys_enabled") var cacheKeysEnabled: Int?
) {
    /**
     * A non-numeric value such as "true" counts as enabled, because toIntOrNull gives null and
     * null is not 0. Only "0" or a missing value disables it; "2" enables it.
     */
    val isStripeCoupons: Boolean
        get() = stripeCouponsStr?.let { it.toIntOrNull() != 0 } ?: false

    /**
     * Same rule as isStripeCoupons: only "0" or a missing value disables it.
     */
    val isRateThisApp: Boolean
        get() = rateThisAppStr?.let { it.toIntOrNull() != 0 } ?: false

    val isDetailsShowAllGenres: Boolean
        get() = detailsShowAllGenresStr?.let { it.toIntOrNull() != 0 } ?: false

    /**
     * Unlike the string flags, only exactly 1 enables this; 2 or a missing value reads as
     * disabled.
     */
    val isMyStuffPurchases: Boolean
        get() = myStuffPurchases == 1

    val supportsMultipleLanguages: Boolean
        get() = multipleLanguages == 1

    val supportsShowNumberUsersRated: Boolean
        get() = showNumberUsersRated == 1

    val supportsTransactionHistory: Boolean
        get() = transactionHistory == 1

    /**
     * Gates [CacheKeys] handling with the same exactly-1 rule.
     */
    val supportsCacheKeys: Boolean
        get() = cacheKeysEnabled == 1
}
