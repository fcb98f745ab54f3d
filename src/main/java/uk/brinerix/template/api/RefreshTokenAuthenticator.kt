/*
 * Refreshes the session token after a rejected request on the shared OkHttp client, then replays
 * the request with a new bearer token. authenticate caps retries by walking the chain of prior
 * responses. It starts a refresh through the companion's refreshToken, then blocks on a shared
 * ConditionVariable until unlockRequests opens it or ten seconds pass. An AtomicBoolean lets only
 * the first concurrent caller launch the refresh, while the others wait on the same lock. The new
 * token is read back from BasePresenter, which the success callback updates before it unlocks.
 */
package uk.brinerix.template.api

import android.os.ConditionVariable
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import uk.brinerix.template.models.dto.RefreshTokenResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.login.LoginProvider
import java.util.concurrent.atomic.AtomicBoolean

class RefreshTokenAuthenticator : Authenticator {

    private val lastPathSegmentsToIgnore by lazy { defaultLastPathSegmentsToIgnore() }

    /**
     * OkHttp calls this for a 401 response. Returning null gives up and passes the failed response
     * back to the caller.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        val lastPathSegment = response.request.url.pathSegments
            .lastOrNull()
        // Requests whose last path segment is in the ignore set are never retried, so a rejection
        // from those endpoints ends here instead of starting another refresh.
        val isRefreshEndpoint = lastPathSegment in lastPathSegmentsToIgnore
        if (!isRefreshEndpoint) {
            // The original response counts as 1. With a limit of 3 the request is replayed at most
            // three times, and the fourth rejection returns null.
            if (responseCount(response) > MAX_RETRY_COUNT) {
                return null
            }
            refreshToken()
            // Wait until the token refresh finishes (or the timeout expires)
            LOCK.block(LOCK_MAX_DURATION)
            val authToken = BasePresenter.getInstance().authToken
            val builder = response.request.newBuilder()
                .header("Authorization", "Bearer $authToken")
            return builder.build()
        }
        return null
    }

    /**
     * Counts this response plus each earlier one linked through priorResponse. For example, a
     * response with two prior responses yields 3.
     */
    private fun responseCount(response: Response?): Int {
        var result = response
        var retryCount = 1
        while (result?.priorResponse != null) {
            result = result.priorResponse
            retryCount++
        }
        return retryCount

    }

    companion object {

        fun unlockRequests() {
            LOCK.open()
            IS_REFRESHING_TOKEN.set(false)
        }

        /**
         * compareAndSet lets exactly one caller switch the flag and close the lock. Concurrent
         * callers get false and skip starting their own refresh.
         */
        private fun lockRequests(): Boolean {
            return if (IS_REFRESHING_TOKEN.compareAndSet(false, true)) {
                LOCK.close()
                true
            } else {
                false
            }
        }

        const val LOCK_MAX_DURATION = 10_000L
        private const val MAX_RETRY_COUNT = 3
        /**
         * Starts open, so block() returns at once until a refresh closes it.
         */
        private val LOCK = ConditionVariable(true)
        private val IS_REFRESHING_TOKEN = AtomicBoolean(false)

        /**
         * Each outcome (success, error, or no session provider type) runs its callback and then
         * unlockRequests, which releases every thread waiting in authenticate.
         */
        fun refreshToken(onSuccess: Runnable? = null, onError: Runnable? = null) {
            if (lockRequests()) {
                val local = BasePresenter.getInstance()
                val sessionProviderType = local.getUserSessionProviderType()
                if (sessionProviderType != null) {
                    LoginProvider.createLoginProvider(sessionProviderType)
                        .refreshToken(CrmRepositoryImpl(),
                            object : SingleObserver<RefreshTokenResponse> {
                                override fun onSuccess(refreshTokenResponse: RefreshTokenResponse) {
                                    local.updateAuthToken(refreshTokenResponse.authToken,
                                        refreshTokenResponse.authExpires,
                                        refreshTokenResponse.cacheKeys)
                                    onSuccess?.run()
                                    unlockRequests()
                                }

                                override fun onSubscribe(d: Disposable) {
                                    local.addDisposable(d)
                                }

                                override fun onError(e: Throwable) {
                                    onError?.run()
                                    unlockRequests()
                                }
                            })
                } else {
                    onSuccess?.run()
                    unlockRequests()
                }
            }
        }
    }
}
