/*
 * Holds OpenID Connect settings read from JSON and works out the joined scope string and full
 * endpoint URLs once, when the object is built.
 */
package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName

data class OpenIdConnectSettings(
    @SerializedName("base_url")
    val baseUrl: String?,
    @SerializedName("user_info_url")
    val userInfoUrl: String?,
    @SerializedName("refresh_token_url")
    val refreshTokenUrl: String?,
    @SerializedName("revoke_refresh_token_url")
    val revokeRefreshTokenUrl: String?,
    @SerializedName("access_token_url")
    val accessTokenUrl: String?,
    @SerializedName("authorization_url")
    val authorizationUrl: String?,
    @SerializedName("pairing_codes_url")
    val pairingCodesUrl: String?,
    @SerializedName("logout_url")
    val logoutUrl: String?,
    val scopes: List<String>?,
    @SerializedName("has_audience")
    val hasAudience: String?,
) {
    val hasBaseUrl: Boolean = !baseUrl.isNullOrEmpty()
    /**
     * Scopes are joined with single spaces, e.g. [openid, profile] becomes "openid profile"; a
     * null list stays null.
     */
    val scopesToString: String? = scopes?.joinToString(" ")
    /**
     * Each full URL is the base URL with the endpoint path appended directly, with no separator
     * added.
     */
    val authenticationUrl = baseUrl + authorizationUrl
    val refreshUrl = baseUrl + refreshTokenUrl
}
