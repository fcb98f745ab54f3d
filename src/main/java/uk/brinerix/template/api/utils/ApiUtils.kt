/*
 * Holds fixed backend address constants, keeps the selected base URL in shared preferences and
 * turns network failures into the app's Error model. setBaseUrl logs the user out before storing a
 * different address, so a session does not carry over to another backend. getErrorFromThrowable
 * tries the server's standard error body first, then a looser JSON shape, then the throwable's
 * message, with genericError as the last resort. The remaining helpers test HTTP status codes,
 * pull tokens from a 428 body and join strings with a separator.
 */
package uk.brinerix.template.api.utils

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import uk.brinerix.template.App
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.SharedPreferencesUtils
import java.io.IOException

object ApiUtils {

    const val baseTestUrl = "https://test.vendor.example/hackweek/manager/api/"
    const val deviceType: String = "android"
    const val apisUrl = "http://test.vendor.example/swagger/tenant-d/apis_ibc.json?timestamp="
    const val stripeDev = "http://dev.vendor.example/api/"

    const val noCacheUrl = "http://staging.platform.example/api/"

    const val vemoxProdURL = "http://api.platform.example/tenant-a/api/"

    const val vemoxStagingUrl = "http://devaggregator.platform.example/tenant-a/api/"

    const val tvCableProdUrl = "http://api.platform.example/tenant-b/api/"

    const val tvCableDevUrl = "http://devaggregator.platform.example/tenant-b/api/"

    const val vemoxFastServer = "http://cdn.vendor.example/tenant-a/api/"

    const val tvCableFastServer = "http://cdn.vendor.example/tenant-b/api/"

    const val cacheUrl = "http://stagingapi.platform.example/api/"
    const val podUrl = "http://aggregator.platform.example/pod/api/"
    const val intrigal = "http://aggregator.platform.example/tenant-c/api/"
    const val brightcovePlay = "https://cdn.vendor.example/brightcoveplay/api/"
    const val brightcovePlayNoCache = "https://aggregator.platform.example/brightcoveplay/api"
    const val tvCableUrl = "http://aggregator.platform.example/tenant-b/api/"
    const val cmsTesting = "http://aggregator.platform.example/cmste?sting/api/"
    const val vemoxNoCache = "http://aggregator.platform.example/tenant-a/api/"
    const val devUrl = stripeDev


    /**
     * One shared instance, returned whenever a throwable has no localized message.
     */
    private val genericError = Error("Unknown error occurred")

    @JvmStatic
    fun getDeviceLayout(): String = if (App.isTablet) "tablet" else "phone"

    @JvmStatic
    fun getBaseUrl(): String? = SharedPreferencesUtils.getCurrentApi(null)


    @JvmStatic
    fun setBaseUrl(currentApi: String?) {
        setBaseUrl(currentApi, null)
    }

    /**
     * Logout runs only when an address is already stored and differs from the new one. A first
     * assignment, or setting the same value again, just stores it. The new value is written
     * whether or not a logout was triggered.
     */
    fun setBaseUrl(currentApi: String?, onChangeBaseUrlFinish: Runnable?) {
        if (getBaseUrl() != null && getBaseUrl() != currentApi) {
            BasePresenter.getInstance().logout(null, onChangeBaseUrlFinish)
        }
        SharedPreferencesUtils.setCurrentApi(currentApi)
    }

    @JvmStatic
    fun getErrorFromThrowable(t: Throwable?): Error {
        var result: Error
        if (t is HttpException) {
            val responseBody = t.response()?.errorBody()
            val adapter = Gson().getAdapter(Error::class.java)
            var bodyString: String? = null
            try {
                //If server return a standard error response
                bodyString = responseBody?.string()
                result = adapter.fromJson(bodyString)
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    // Runs only after an IOException from the first read or parse. A null body
                    // becomes an empty string, which fails to parse. A missing "code",
                    // "description" or "error" field raises JSONException, and either case falls
                    // back to the throwable's message.
                    val errorObject = JSONObject(bodyString ?: "")

                    //If server return any different error response
                    result = Error(if (errorObject.getString("code") == null) {
                        t.code().toString()
                    } else {
                        errorObject.getString("code")
                    }, errorObject.getString("description"),
                        errorObject.getString("error"))
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                    result = getLocalizedMessageError(t)
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    result = getLocalizedMessageError(t)
                }
            }
        } else {
            result = getLocalizedMessageError(t)
        }
        return result
    }

    private fun getLocalizedMessageError(t: Throwable?): Error {
        // A null throwable, or one without a localized message, yields genericError.
        return if (t?.localizedMessage != null) Error(t.localizedMessage) else genericError
    }

    @JvmStatic
    fun isError404(t: Throwable?): Boolean {
        return t is HttpException && t.code() == 404
    }

    @JvmStatic
    fun isError428(t: Throwable?): Boolean {
        return t is HttpException && t.code() == 428
    }

    @JvmStatic
    fun getTokensFrom428Response(t: Throwable): String {
        // Stays empty if the body cannot be read or parsed. Otherwise the two tokens are joined
        // with "!", so auth_token "a" and account_token "b" give "a!b".
        var result = ""
        val responseBody = (t as HttpException).response()?.errorBody()
        try {
            val errorObject = JSONObject(responseBody?.string())
            result = errorObject.getString("auth_token") + "!" +
                    errorObject.getString("account_token")
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }

    @JvmStatic
    fun makeCsvFromList(elements: List<String>?, separator: Char): String {
        var result = ""
        if (elements != null && elements.size != 0) {
            val builder = StringBuilder()
            for (element in elements) {
                builder.append(element).append(separator)
            }
            var csv = builder.toString()
            csv = csv.substring(0, csv.length - 1)    //removing the trailing separator
            result = csv
        }
        return result
    }
}
