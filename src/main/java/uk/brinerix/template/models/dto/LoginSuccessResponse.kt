/*
 * Holds what Gson maps from a login or registration reply: auth and account tokens, expiry, free
 * session slots, provider type, the forensic_wmt value, cache keys and an anonymous flag.
 */
package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName

import uk.brinerix.template.utils.login.LoginProvider

/**
 * When logging or registering successfully, the login service retrieves certain data, like account
 * identifications.
 */
class LoginSuccessResponse {
    @SerializedName("auth_token")
    var authToken: String = ""

    @SerializedName("account_token")
    var accountToken: String? = null

    @SerializedName("auth_expires")
    var authExpires: Long = 0

    @SerializedName("session_slots_available")
    var sessionSlotsAvailable: Int = 0

    @SerializedName("provider_type")
    var providerType: String? = null
        set(value) {
            // Stores null when getProviderType returns null for the string. Gson writes the
            // backing field directly, so this mapping runs for assignments in code, not for parsed
            // JSON.
            field = LoginProvider.ProviderType.getProviderType(value)?.value
        }

    @SerializedName("forensic_wmt")
    var forensicWMT: String? = null

    @SerializedName("cache_keys")
    var cacheKeys: List<CacheKeys>? = null

    fun setProviderType(providerType: LoginProvider.ProviderType?) {
        this.providerType = providerType?.value
    }

    fun setProviderType(loginProvider: LoginProvider) {
        this.providerType = loginProvider.providerType.value
    }

    @SerializedName("anonymous_user")
    var anonymousUser: Int = 0
    /**
     * Any value other than 1, including the default 0, counts as not anonymous.
     */
    val isAnonymousUser: Boolean
        get() = anonymousUser == 1
}
