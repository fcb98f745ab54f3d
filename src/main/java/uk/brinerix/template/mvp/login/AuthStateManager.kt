package uk.brinerix.template.mvp.login

/**
 * The OpenID Connect sign-in kept on the device: the provider's token that the last sign-in
 * through [OAuthEmptyActivity] returned. It is forgotten on logout.
 */
object AuthStateManager {

    private const val KEY_TOKEN = "token"

    val token: String?
        get() = AuthStateManagerSharedPrefs().getString(KEY_TOKEN, null)

    fun saveToken(token: String?) {
        AuthStateManagerSharedPrefs().edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearState() {
        AuthStateManagerSharedPrefs().edit().clear().apply()
    }
}
