/*
 * Room type converters that store lists as single strings and read them back. Int lists become
 * comma-terminated text that is parsed with a regex, and the other lists become Gson JSON. Being a
 * provided converter, an instance has to be passed to the Room database builder.
 */
package uk.brinerix.template.utils

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.brinerix.template.models.dto.LandingPage
import uk.brinerix.template.models.dto.Subscriptions

@Suppress("PropertyName", "NonAsciiCharacters", "RegExpRedundantEscape", "PropertyName")
@ProvidedTypeConverter
class MyCustomTypeConverters {

    @TypeConverter
    fun storedStringToIntegerList(value: String?): MutableList<Int> {
        // Splits on commas with optional whitespace: "1, 2,x," gives 1, 2, x and an empty piece,
        // and toIntOrNull drops the last two, leaving [1, 2].
        val delimiter = "\\s*,\\s*"

        return value?.split(delimiter.toRegex())?.mapNotNull {
            it.toIntOrNull()
        }?.toMutableList() ?: mutableListOf()
    }

    @TypeConverter
    fun integerListToStoredString(value: MutableList<Int?>?): String {
        var returnValue = StringBuilder()

        value?.forEach {
            if (it != null) {
                // Each value gets a trailing comma, so [1, null, 3] is stored as "1,3,"; nulls are
                // skipped and a null list gives an empty string.
                returnValue.append(it).append(",")
            }
        }

        return returnValue.toString()
    }

    /**
     *  Parse
     */
    object GenericListConverters {

        @TypeConverter
        fun <T> fromList(value: List<T>?): String {
            return try {
                // A null list returns an empty string before Gson runs, and any exception also
                // yields an empty string.
                Gson().toJson(
                    value ?: return "", object : TypeToken<List<T>>() {}.type
                ) ?: ""
            } catch (e: Throwable) {
                ""
            }
        }

        @TypeConverter
        fun <T> toList(value: String?): List<T> {
            return try {
                // Null input, a JSON null or any parse error all give an empty list.
                Gson().fromJson(
                    value ?: return emptyList(), object : TypeToken<List<T>>() {}.type
                ) ?: emptyList()
            } catch (e: Throwable) {
                emptyList()
            }
        }

    }

    /**
     *  Lists
     */
    @TypeConverter
    fun fromStringsList(value: MutableList<String>?): String {
        return value?.let { list ->
            GenericListConverters.fromList(list)
        } ?: ""
    }

    @TypeConverter
    fun toStringsList(value: String?): List<String> {
        return GenericListConverters.toList(value)
    }

    /**
     *  Parse
     */
    @TypeConverter
    fun fromSubscriptionsList(value: List<Subscriptions>?): String? {
        return value?.let {
            val type = object : TypeToken<List<Subscriptions>>() {}.type
            Gson().toJson(it, type)
        }
    }

    @TypeConverter
    fun toSubscriptionsList(value: String?): MutableList<Subscriptions>? {
        // Null stays null, and a malformed string lets the Gson exception propagate, unlike
        // toList.
        return value?.let {
            val type = object : TypeToken<List<Subscriptions>>() {}.type
            Gson().fromJson(it, type)
        }
    }

    @TypeConverter
    fun fromButtonsList(value: List<LandingPage.Button>?): String? {
        return value?.let {
            val type = object : TypeToken<List<LandingPage.Button>>() {}.type
            Gson().toJson(it, type)
        }
    }

    @TypeConverter
    fun toButtonsList(value: String?): MutableList<LandingPage.Button>? {
        return value?.let {
            val type = object : TypeToken<List<LandingPage.Button>>() {}.type
            Gson().fromJson(it, type)
        }
    }


}
