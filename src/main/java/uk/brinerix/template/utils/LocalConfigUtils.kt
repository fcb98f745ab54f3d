/*
 * Reads app settings from a JSON asset bundled with the app and exposes each one through a typed
 * getter with a fixed fallback. The first getter that needs a value loads and parses the asset
 * into the shared configJson cache, and later calls read that cached object. Each getter looks up
 * its key, logs any JSONException and returns its built-in default when the key is missing or has
 * the wrong type. The getters for the API key and content tags instead go through a generic helper
 * that casts the raw value to the default's class.
 */
package uk.brinerix.template.utils

import android.app.Application
import android.util.Log
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject
import uk.brinerix.template.App
import uk.brinerix.template.models.custom.OfflineObject

object LocalConfigUtils {

    private val TAG = LocalConfigUtils::class.java.simpleName

    private const val CONFIG_FILE_NAME = "config.json"

    private const val REGISTRATION_URL_TAG = "registrationUrl"
    private const val PLAY_STORE_URL_TAG = "storeUrl"
    private const val PASSWORD_MIN_CHARS_TAG = "minCharsPassword"
    private const val PIN_LENGTH_TAG = "pinLength"
    private const val PROFILE_IMAGE_MAX_MBS_TAG = "maxMbsProfileImage"
    private const val PROFILE_IMAGE_WIDTH_PX_TAG = "profileImageWidthPx"
    private const val PROFILE_IMAGE_HEIGHT_PX_TAG = "profileImageHeightPx"
    private const val SEARCH_MIN_CHARS_TAG = "minCharsSearch"
    private const val API_KEY = "api_key"
    private const val CONTENT_TAG = "content-tags"
    private const val DETAILS_STACK_TAG = "detailsStackEnabled"
    private const val AUTH_FOR_TRAILER_PLAYBACK_TAG = "authToPlaybackTrailer"
    private const val USER_X_INSTEAD_OF_BACK_TAG = "useXInsteadOfBackButton"
    private const val DEFAULT_VIDEO_PROVIDER = "defaultVideoProvider"

    /**
     * Null until first use; parseConfigFile always leaves it non-null and nothing here resets it,
     * so the asset is read once and missing keys keep falling back to defaults until the process
     * restarts.
     */
    private var configJson: JSONObject? = null

    @JvmOverloads
    fun getRegistrationUrl(app: Application = App.getInstance(), key: String = REGISTRATION_URL_TAG): String {
        var registerUrl = ""
        // Every getter repeats this lazy load; afterwards configJson is non-null even if the asset
        // failed, in which case it is empty and the lookup below throws.
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // A missing key makes getString throw, so registerUrl keeps its empty default and the
            // error is only logged.
            registerUrl = configJson?.getString(key).orEmpty()
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return registerUrl
    }

    fun getPlayStoreUrl(app: Application = App.getInstance(), key: String = PLAY_STORE_URL_TAG): String {
        var playStoreUrl = ""
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // Same fallback as the registration URL: an absent key yields an empty string.
            playStoreUrl = configJson?.getString(key).orEmpty()
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return playStoreUrl
    }

    @JvmOverloads
    fun getPasswordMinChars(app: Application = App.getInstance(), key: String = PASSWORD_MIN_CHARS_TAG): Int {
        // 8 is returned when the key is absent or not convertible to an int, because getInt throws
        // before the assignment happens.
        var passwordMinChars = 8
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            passwordMinChars = configJson?.getInt(key) ?: passwordMinChars
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return passwordMinChars
    }

    @JvmOverloads
    fun getPinLength(app: Application = App.getInstance(), key: String = PIN_LENGTH_TAG): Int {
        var pinSize = 4
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // For example, with no pinLength entry getInt throws and the method returns 4.
            pinSize = configJson?.getInt(key) ?: pinSize
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return pinSize
    }

    @JvmOverloads
    fun getProfileImageMaxMbs(app: Application = App.getInstance(), key: String = PROFILE_IMAGE_MAX_MBS_TAG): Int {
        var maxMbs = 50
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // A missing or non-numeric value leaves the default of 50.
            maxMbs = configJson?.getInt(key) ?: maxMbs
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return maxMbs
    }

    @JvmOverloads
    fun getProfileImageWidthPx(app: Application = App.getInstance(), key: String = PROFILE_IMAGE_WIDTH_PX_TAG): Int {
        var widthPx = 300
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // Width and height are read separately, so a config can override one and keep the
            // other at 300.
            widthPx = configJson?.getInt(key) ?: widthPx
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return widthPx
    }

    @JvmOverloads
    fun getProfileImageHeightPx(app: Application = App.getInstance(), key: String = PROFILE_IMAGE_HEIGHT_PX_TAG): Int {
        var heightPx = 300
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            heightPx = configJson?.getInt(key) ?: heightPx
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return heightPx
    }

    @JvmOverloads
    fun getMinNumCharsSearch(app: Application = App.getInstance(), key: String = SEARCH_MIN_CHARS_TAG): Int {
        var minNumCharsSearch = 3
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // Defaults to 3 characters when the file or key is absent.
            minNumCharsSearch = configJson?.getInt(key) ?: minNumCharsSearch
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return minNumCharsSearch
    }

    fun getApiKey(app: Application = App.getInstance(), key: String = API_KEY): String {
        // Goes through getValueOrDefault, so a non-string value such as a number falls back to the
        // empty string instead of being converted.
        return this.getValueOrDefault(app, key, "")
    }

    fun getContentTags(app: Application = App.getInstance(), key: String = CONTENT_TAG): String {
        return this.getValueOrDefault(app, key, "")
    }

    fun requiresAuthToPlayFullVideo(): Boolean {
        // Returns false without consulting the configuration; no key is read here.
        return false
    }

    @JvmOverloads
    fun detailsStackEnabled(app: Application = App.getInstance(), key: String = DETAILS_STACK_TAG): Boolean {
        // Unlike the other boolean getters in this object, the fallback is true, so an absent key
        // enables the stack.
        var detailsStackEnabled = true
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            detailsStackEnabled = configJson?.getBoolean(key) ?: detailsStackEnabled
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return detailsStackEnabled
    }

    @JvmOverloads
    fun getOfflineObject(app: Application = App.getInstance(), key: String = "offline_screen"): OfflineObject? {
        var offlineObject: OfflineObject? = null
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // Both fields are read before the object is built, so a missing offline_screen block
            // or a missing title or description returns null rather than a partial object.
            configJson?.getJSONObject(key)?.let { offlineScreenJson ->
                val title = offlineScreenJson.getString("title")
                val description = offlineScreenJson.getString("description")
                offlineObject = OfflineObject(title, description)
            }
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return offlineObject
    }

    @JvmOverloads
    fun getDefaultVideoProvider(app: Application = App.getInstance(), key: String = DEFAULT_VIDEO_PROVIDER): String? {
        var defaultVideoProvider: String? = null
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // Null, not an empty string, signals that no provider is configured.
            configJson?.getString(key)?.let { defaultVideoProvider = it }
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return defaultVideoProvider
    }

    @JvmOverloads
    fun requiresAuthToPlayTrailers(app: Application = App.getInstance(), key: String = AUTH_FOR_TRAILER_PLAYBACK_TAG): Boolean {
        var authRequired = false
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            // A missing key or a value getBoolean cannot interpret keeps authRequired false.
            configJson?.getBoolean(key)?.let { isEnabled -> authRequired = isEnabled }
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return authRequired
    }

    @JvmOverloads
    fun useXAsBack(app: Application = App.getInstance(), key: String = USER_X_INSTEAD_OF_BACK_TAG): Boolean {
        var useXInsteadOfBack = false
        if (configJson == null) {
            this.parseConfigFile(app)
        }
        try {
            configJson?.getBoolean(key)?.let { isEnabled -> useXInsteadOfBack = isEnabled }
        } catch (ex: JSONException) {
            ex.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ex.stackTraceToString())
        }

        return useXInsteadOfBack
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> getValueOrDefault(app: Application = App.getInstance(), key: String, defaultValue: T): T {
        var tag: T = defaultValue

        try {
            val json = this.getConfigJson(app)
            json?.get(key)?.let {
                // Example: with default "" and a config value of 123, get returns an Integer,
                // Class.cast throws ClassCastException, and the caught exception leaves tag as "".
                tag = (if (defaultValue == null) it else (defaultValue as Any).javaClass.cast(it)) as T
            }
        } catch (ex: JSONException) {
            ex.message?.let { Log.e("Parsing json config", it) } ?: Log.e(
                "Parsing json config",
                ex.stackTraceToString()
            )
        } catch (ex: ClassCastException) {
            ex.message?.let { Log.e("Parsing json config", it) } ?: Log.e(
                "Parsing json config",
                ex.stackTraceToString()
            )
        }

        return tag
    }

    private fun getConfigJson(app: Application): JSONObject? {
        if (configJson == null) {
            parseConfigFile(app)
        }

        return configJson
    }

    private fun parseConfigFile(app: Application) {
        try {
            configJson = JSONObject(loadJSONFromAsset(app, CONFIG_FILE_NAME))
        } catch (jsonException: JSONException) {
            // Any read or parse failure stores an empty JSONObject, so getters see a non-null
            // object, throw on lookup and fall back to defaults, and parsing is not retried.
            configJson = JSONObject()
            jsonException.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, jsonException.stackTraceToString())
        } catch (ioException: IOException) {
            configJson = JSONObject()
            ioException.message?.let { Log.e(TAG, it) } ?: Log.e(TAG, ioException.stackTraceToString())
        }
    }

    @Throws(IOException::class)
    private fun loadJSONFromAsset(app: Application, fileName: String): String {
        return app.applicationContext.assets.open(fileName).use { inputStream ->
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)

            String(buffer, StandardCharsets.UTF_8)
        }
    }
}
