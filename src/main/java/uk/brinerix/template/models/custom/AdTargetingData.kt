/*
 * Builds ad targeting data asynchronously: createAdTargetingData reads the Play Services
 * advertising id and limit-tracking flag through reflection on a GlobalScope coroutine, then
 * passes the result to a callback. The shared, lazily built defaultInstance is passed instead when
 * ads are disabled in the build, when the lookup returns nothing, or when any step throws. Device
 * fields are read from Build each time they are accessed rather than being stored.
 */
package uk.brinerix.template.models.custom

import android.content.Context
import android.os.Build
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.brinerix.template.App
import uk.brinerix.template.BuildConfig
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.AppUtils

/**
 * sessionId defaults to the MD5 of deviceId followed by the current epoch milliseconds; a null
 * deviceId is interpolated as the text null, so deviceId "a" at 1000 ms hashes "a1000".
 */
data class AdTargetingData(
        val id: Long? = null,
        val deviceId: String? = null,
        val sessionId: String = AppUtils.md5("$deviceId${System.currentTimeMillis()}"),
        val deviceIdType: String? = null,
        val isLimitedAdTargeting: Boolean? = null,
        val locale: String? = null
) {

    val os: String
        get() = "Android ${Build.VERSION.RELEASE}"

    val manufacturer: String
        get() = Build.MANUFACTURER

    val model: String
        get() = Build.MODEL

    val appId: String
        get() = "com.example.app"

    val plataform: String
        get() = "Android"

    companion object {

        fun createAdTargetingData(onResult: (AdTargetingData) -> Unit) {
            // onResult is invoked from this coroutine's worker thread, not from the caller's
            // thread.
            GlobalScope.launch {

                val data = if (BuildConfig.HAS_ADS) {
                    try {
                        // Play Services advertising id is looked up reflectively so the dependency stays optional
                        val clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        val info = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, App.getInstance().context)
                        // If getId returns null, the deviceId of defaultInstance is used in its
                        // place.
                        val deviceId = (info?.javaClass?.getMethod("getId")?.invoke(info)?.toString()
                                ?: Companion.defaultInstance.deviceId)
                        // The flag goes through toString and parseBoolean, so any text other than
                        // true (case-insensitive) yields false; a null result falls back to the
                        // default's true.
                        val isLimitedAdTargeting = java.lang.Boolean.parseBoolean(info?.javaClass?.getMethod("isLimitAdTrackingEnabled")?.invoke(info)?.toString()
                                ?: Companion.defaultInstance.isLimitedAdTargeting.toString())

                        info?.let {
                            AdTargetingData(
                                    deviceId = deviceId,
                                    deviceIdType = "adid",
                                    isLimitedAdTargeting = isLimitedAdTargeting,
                                    locale = BasePresenter.getInstance().appLanguage
                            )
                        } ?: defaultInstance
                    } catch (e: Throwable) {
                        // Any failure, including the advertising id class being absent at runtime,
                        // also falls back to the shared default.
                        defaultInstance
                    }
                } else {
                    defaultInstance
                }
                onResult(data)
            }
        }

        /**
         * Built once on first access, so its sessionId and locale stay fixed from that moment for
         * the life of the process.
         */
        val defaultInstance: AdTargetingData by lazy {
            AdTargetingData(
                    deviceId = "00000000-0000-0000-0000-000000000000",
                    deviceIdType = "adid",
                    isLimitedAdTargeting = true,
                    locale = BasePresenter.getInstance().appLanguage
            )
        }
    }
}
