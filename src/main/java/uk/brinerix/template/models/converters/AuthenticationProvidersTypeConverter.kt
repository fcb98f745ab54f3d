/*
 * Lets Room keep a list of AuthenticationProvider in one text column by writing it as Gson JSON
 * and parsing it back.
 */
package uk.brinerix.template.models.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.brinerix.template.models.dto.AuthenticationProvider

/**
 * Type converter to convert from and to a list of AuthenticationProvider and string
 */
object AuthenticationProvidersTypeConverter {

    private val gson: Gson = Gson()

    @JvmStatic
    @TypeConverter
    fun stringToAuthenticationProvider(data: String?): List<AuthenticationProvider>? {
        // Gson writes a null list as the text null, so that text, like null or empty input, reads
        // back as an empty list rather than null.
        if (data == null || data.isEmpty() || data == "null") {
            return emptyList()
        }
        val listType = object : TypeToken<List<AuthenticationProvider>>() {}.type
        return gson.fromJson(data, listType)
    }

    @JvmStatic
    @TypeConverter
    fun authenticationProviderToString(authenticationProviders: List<AuthenticationProvider>?): String {
        return gson.toJson(authenticationProviders)
    }
}
