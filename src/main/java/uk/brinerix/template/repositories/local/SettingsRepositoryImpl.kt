/*
 * Keeps the app settings as JSON in the local preferences and the strings as plain keys in a
 * separate preferences file. The settings calls act at once, while the string calls return
 * Completables that do nothing until subscribed.
 */
package uk.brinerix.template.repositories.local

import android.content.SharedPreferences
import com.google.gson.Gson
import io.reactivex.Completable
import uk.brinerix.template.models.dto.AppSettingsResponse

/**
 * The settings are kept as JSON in the preferences, the strings one a key in preferences of their
 * own.
 */
class SettingsRepositoryImpl(
    private val preferences: SharedPreferences = localPreferences(),
    private val strings: SharedPreferences = localPreferences(STRINGS)
) : SettingsRepository {

    private val gson = Gson()

    /**
     * Null when nothing is stored, whether never set or set to null.
     */
    override fun getSettings(): AppSettingsResponse.Data? =
        preferences.getString(SETTINGS, null)?.let { gson.fromJson(it, AppSettingsResponse.Data::class.java) }

    override fun setSettings(settings: AppSettingsResponse.Data?) {
        preferences.edit().apply {
            // A null value removes the key, so hasSettings turns false.
            if (settings == null) remove(SETTINGS) else putString(SETTINGS, gson.toJson(settings))
        }.apply()
    }

    override fun hasSettings(): Boolean = preferences.contains(SETTINGS)

    override fun getResourceString(key: String?): String? = key?.let { strings.getString(it, null) }

    override fun removeAllStrings(): Completable = Completable.fromAction {
        // Commit writes synchronously on the subscriber's thread, so the strings are cleared by
        // the time the Completable completes.
        strings.edit().clear().commit()
    }

    override fun addStrings(strings: Map<String, String>?): Completable = Completable.fromAction {
        this.strings.edit().apply {
            // A null map commits an empty edit; keys absent from the map keep their old strings,
            // so replacing the whole set needs removeAllStrings first.
            strings?.forEach { (key, value) -> putString(key, value) }
        }.commit()
    }

    private companion object {
        const val SETTINGS = "app_settings"
        /**
         * Appended to the app's preferences name, so clearing the strings file leaves the settings
         * untouched.
         */
        const val STRINGS = "-strings"
    }
}
