/*
 * Converts lists of one subclass-chosen element class to and from Gson JSON.
 */
package uk.brinerix.template.models.converters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

abstract class ObjectListConverter<T>(val gson: Gson = Gson()) {

    abstract val convertObjectClass: Class<T>

    fun stringToObjectList(data: String?): List<T>? {
        if (data != null) {
            // getParameterized builds List of convertObjectClass at runtime, so elements come back
            // as that class; null data gives null.
            return TypeToken.getParameterized(List::class.java, convertObjectClass).type?.let { gson.fromJson<List<T>>(data, it) }
        }
        return null
    }

    fun objectListToString(mObject: List<T>?): String? {
        return object : TypeToken<List<T>>() {}.type?.let { gson.toJson(mObject, it) }
    }
}
