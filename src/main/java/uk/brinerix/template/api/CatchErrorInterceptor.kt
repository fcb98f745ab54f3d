package uk.brinerix.template.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hands any failure of the calls after it on as an IOException, so that it reaches the request's
 * error callback (onError of its Single or Completable) instead of breaking the HTTP client.
 */
class CatchErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(e)
        }
    }
}
