/*
 * Builds Retrofit instances on an OkHttp client that adds cache-key query parameters, logging,
 * error handling, an optional Chuck inspector and API headers. Rejected requests are retried
 * through RefreshTokenAuthenticator. getRetrofit creates a fresh client on every call, using Gson
 * for bodies and RxJava 2 for call results. The interceptors read BasePresenter, LocalConfigUtils
 * and the stored base URL at request time, so later changes there affect clients that were already
 * built.
 */
package uk.brinerix.template.api.utils

import com.readystatesoftware.chuck.ChuckInterceptor
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import uk.brinerix.template.App
import uk.brinerix.template.api.CatchErrorInterceptor
import uk.brinerix.template.api.RefreshTokenAuthenticator
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.LocalConfigUtils
import java.util.concurrent.TimeUnit

object RetrofitUtils {

    fun getRetrofit(baseUrl: String?): Retrofit {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Retrofit requires a base URL ending in "/", so one is appended when missing. A null or
        // empty value falls back to a fixed placeholder host.
        retrofitBuilder.baseUrl(
            if (baseUrl != null && baseUrl.isNotEmpty()) if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl else "http://ignoredUrl/")
        return retrofitBuilder.build()
    }

    private fun getHttpClient(): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
        // Application interceptors run in the order added. Cache-key parameters are appended
        // before the logger sees the request, while the x-api-key and content tag headers are
        // added last, after the logger and Chuck.
        clientBuilder.addInterceptor(getCacheKeysInterceptor())
        clientBuilder.addInterceptor(getHttpInterceptor())
        clientBuilder.addInterceptor(CatchErrorInterceptor())
        clientBuilder.authenticator(RefreshTokenAuthenticator())

        if (App.isDebugging) {
            clientBuilder.addInterceptor(getChuckInterceptor())
        }
        clientBuilder.addInterceptor(getCustomHeaders())

        // Connect, read and write each allow 60 seconds.
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(60L, TimeUnit.SECONDS)
        return clientBuilder.build()
    }


    private fun getChuckInterceptor(): Interceptor {
        return ChuckInterceptor(App.getInstance().applicationContext).showNotification(true)
    }

    private fun getHttpInterceptor(): Interceptor {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = if (App.isDebugging
        ) HttpLoggingInterceptor.Level.BODY
        else HttpLoggingInterceptor.Level.NONE
        return httpLoggingInterceptor
    }

    /**
     * Each header is added only when its configured value is non-empty.
     */
    private fun getCustomHeaders(): Interceptor {
        return Interceptor {
            val requestBuilder = it.request().newBuilder()
            val apiKey = LocalConfigUtils.getApiKey()
            if (apiKey.isNotEmpty()) {
                requestBuilder.addHeader("x-api-key", apiKey)
            }
            val contentTags = LocalConfigUtils.getContentTags()
            if (contentTags.isNotEmpty()) {
                requestBuilder.addHeader("TVA-Content-Tag", contentTags)
            }
            it.proceed(requestBuilder.build())
        }
    }

    fun getCacheKeysInterceptor(): Interceptor {
        return Interceptor {
            val originalRequest: Request = it.request()
            val originalUrl: HttpUrl = originalRequest.url
            // A plain substring test: any URL whose text contains the stored base URL counts as an
            // API request.
            val isRequestToApi =
                    originalUrl.toString().contains(ApiUtils.getBaseUrl().toString())
            val isRequestToGetCacheKeys =
                    originalUrl.toString().contains("cache_keys")

            // Edit url only if it's our api url and is not the request to get cache keys
            val isEditUrlRequired =
                    BasePresenter.getInstance().appSettings?.featureFlags?.supportsCacheKeys == true &&
                            isRequestToApi && !isRequestToGetCacheKeys
            // Parameters are added only when the settings' supportsCacheKeys flag is true, the URL
            // is an API request and its text does not contain "cache_keys".
            val newUrl =
                    if (isEditUrlRequired) {
                        val newUrlBuilder = originalUrl.newBuilder()
                        for (cacheKey in BasePresenter.getInstance().getCacheKeys()) {
                            // A parameter already present with a non-empty value is kept. For
                            // example, items?page=2 with cache keys page=9 and v=3 becomes
                            // items?page=2&v=3.
                            if (originalUrl.queryParameter(cacheKey.name).isNullOrEmpty()) {
                                newUrlBuilder.addQueryParameter(cacheKey.name,
                                    cacheKey.value)
                            }
                        }
                        newUrlBuilder.build()
                    } else null
            // When no edit applies, the original URL is reused unchanged.
            it.proceed(originalRequest.newBuilder().url(newUrl ?: originalUrl).build())
        }
    }
}
