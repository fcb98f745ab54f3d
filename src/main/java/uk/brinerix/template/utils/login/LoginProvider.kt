/*
 * Defines the base type for parcelable login strategies and the shared helpers that choose one.
 * ProviderType names each login kind by its string value and groups the kinds into user-password,
 * external bridged (Facebook, Twitter) and OpenID Connect. Subclasses implement performLogin and
 * refreshToken against a CrmRepository. The companion scans the authentication providers held by
 * the BasePresenter singleton, matching lowercased authType or provider strings.
 * createLoginProvider builds a concrete provider from presenter state such as the auth token,
 * email and app language.
 */
package uk.brinerix.template.utils.login

import android.os.Parcelable

import io.reactivex.SingleObserver

import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AuthenticationProvider
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.RefreshTokenResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.repositories.CrmRepository

abstract class LoginProvider : Parcelable {
    enum class ProviderType(val value: String) {
        USER_PASSWORD("user_password"),
        OAUTH("oauth"),
        FACEBOOK("facebook"),
        TWITTER("twitter");

        val isBeaconAuth: Boolean
            get() = this == USER_PASSWORD

        val isExternalBridgedAuth: Boolean
            get() = this == FACEBOOK || this == TWITTER

        val isOpenIDConnectAuth: Boolean
            get() = this == OAUTH

        companion object {
            /**
             * Compares the whole string exactly, so null, unknown strings and other casings such
             * as "Facebook" all give null.
             */
            fun getProviderType(value: String?): ProviderType? {
                return when (value) {
                    USER_PASSWORD.value -> USER_PASSWORD
                    OAUTH.value -> OAUTH
                    FACEBOOK.value -> FACEBOOK
                    TWITTER.value -> TWITTER
                    else -> null
                }
            }

            /**
             * These wrappers accept a null type and answer false for it in every group.
             */
            fun isBeaconAuth(providerType: ProviderType?): Boolean {
                return providerType?.isBeaconAuth ?: false
            }

            fun isExternalBridgedAuth(providerType: ProviderType?): Boolean {
                return providerType?.isExternalBridgedAuth ?: false
            }

            fun isOpenIDConnectAuth(providerType: ProviderType?): Boolean {
                return providerType?.isOpenIDConnectAuth ?: false
            }

            /**
             * True for USER_PASSWORD and OAUTH, and false for FACEBOOK, TWITTER and null.
             */
            fun isBeaconOrOpenIDConnectAuth(providerType: ProviderType?): Boolean {
                return (isBeaconAuth(providerType) || isOpenIDConnectAuth(providerType))
            }
        }
    }

    override fun describeContents(): Int {
        return hashCode()
    }

    abstract val providerType: ProviderType

    abstract fun performLogin(repository: CrmRepository, observer: SingleObserver<LoginSuccessResponse>)

    abstract fun refreshToken(repository: CrmRepository, observer: SingleObserver<RefreshTokenResponse>)

    companion object {
        const val DEFAULT_BUNLDE_KEY = "SAVED_LOGIN_PROVIDER"

        fun getProviderEmailPassword(): AuthenticationProvider? {
            return getProvider("email_password")
        }

        fun getProviderLoginPassword(): AuthenticationProvider? {
            return getProvider("login_password")
        }

        // Prefers the email_password provider and falls back to login_password. It returns null if
        // neither is registered.
        fun getProviderUserPassword(): AuthenticationProvider? {
            var provider = getProviderEmailPassword()

            if (provider == null) {
                provider = getProviderLoginPassword()
            }

            return provider
        }

        // Each entry's authType is lowercased before the comparison but the argument is not, so
        // callers must pass a lowercase string. Null entries and null authTypes never match, and
        // the scan stops at the first match.
        fun hasAuthType(authType: String): Boolean {
            val providers = BasePresenter.getInstance().authenticationProviders
            for (provider in providers) {
                if (provider?.authType?.toLowerCase() == authType) {
                    return true
                }
            }
            return false
        }

        fun hasAuthTypeEmailPassword(): Boolean {
            return hasAuthType("email_password")
        }

        fun hasAuthTypeLoginPassword(): Boolean {
            return hasAuthType("login_password")
        }

        fun hasAuthTypeOAuth(): Boolean {
            return hasAuthType("openid_connect")
        }
        // Runs the same scan as hasAuthType but compares the provider field instead of authType.
        fun hasProvider(mProvider: String): Boolean {
            val providers = BasePresenter.getInstance().authenticationProviders
            for (provider in providers) {
                if (provider?.provider?.toLowerCase() == mProvider) {
                    return true
                }
            }
            return false
        }

        fun hasFacebookProvider(): Boolean {
            return hasProvider("facebook")
        }

        fun hasTwitterProvider(): Boolean {
            return hasProvider("twitter")
        }

        // Matches on authType, not on provider, so it finds auth kinds such as email_password.
        // When several entries share a type, the first one in the list wins.
        fun getProvider(mProvider: String): AuthenticationProvider? {
            val providers = BasePresenter.getInstance().authenticationProviders
            for (provider in providers) {
                if (provider?.authType?.toLowerCase() == mProvider) {
                    return provider
                }
            }
            return null
        }

        // Each branch reads the presenter's state at call time. A missing auth token becomes an
        // empty string, except for Twitter, which receives it unchanged.
        fun createLoginProvider(providerType: ProviderType): LoginProvider {
            val mBasePresenter = BasePresenter.getInstance()
            return when (providerType) {
                LoginProvider.ProviderType.FACEBOOK -> {
                    FacebookLoginProviderImpl.getInstance(mBasePresenter.authToken ?: "", mBasePresenter.appLanguage)
                }
                LoginProvider.ProviderType.USER_PASSWORD -> {
                    val authProvider = getProviderUserPassword()
                    // Joins the API base URL with the endpoint minus its first character, so base
                    // "B/" with endpoint "/login" gives "B/login". With no provider or no endpoint
                    // the result is an empty string.
                    val mAuthEndpoint = authProvider?.authEndpoint?.let { "${ApiUtils.getBaseUrl()}${it.substring(1)}" }
                            ?: ""
                    val mProvider = authProvider?.provider ?: ""
                    // The password argument is always an empty string here.
                    UsernamePasswordLoginProviderImpl.getInstance(mAuthEndpoint, mProvider, mBasePresenter.email, "", mBasePresenter.appLanguage)
                }
                LoginProvider.ProviderType.OAUTH -> {
                    // Reads the provider held in OAuthEmptyActivity's shared state, and uses an
                    // empty string when none is set.
                    val mAuthProvider = OAuthEmptyActivity.authProvider
                    val mOAuthProvider = mAuthProvider?.provider ?: ""
                    OpenIDLoginProvider(mBasePresenter.authToken ?: "", mOAuthProvider, mBasePresenter.appLanguage)
                }
                LoginProvider.ProviderType.TWITTER -> {
                    TwitterLoginProviderImpl.getInstance(mBasePresenter.authToken, "", mBasePresenter.appLanguage)
                }
            }
        }
    }
}
