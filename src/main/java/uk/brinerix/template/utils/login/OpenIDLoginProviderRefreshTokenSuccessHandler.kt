/*
 * Turns a successful login response into a token-refresh result for a waiting observer, so that a
 * repeated social login can complete a refresh request. It is invoked as a plain function that
 * takes the login response.
 */
package uk.brinerix.template.utils.login

import io.reactivex.SingleObserver

import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.RefreshTokenResponse

class OpenIDLoginProviderRefreshTokenSuccessHandler(private val observer: SingleObserver<RefreshTokenResponse>) : Function1<LoginSuccessResponse?, Unit> {
    override fun invoke(response: LoginSuccessResponse?) {
        // A null response, an empty token or a non-positive expiry is reported to the observer as
        // an error.
        if (response == null || response.authToken.isNullOrEmpty() || response.authExpires <= 0L) {
            observer.onError(IllegalStateException("Login response has no token or expiry"))
            return
        }
        // Only the token, expiry and cache keys come from the login response. The code and success
        // values are fixed.
        val refreshTokenResponse = RefreshTokenResponse().apply {
            code = "200"
            success = "1"
            authToken = response.authToken
            authExpires = response.authExpires
            cacheKeys = response.cacheKeys
        }
        observer.onSuccess(refreshTokenResponse)
    }
}
