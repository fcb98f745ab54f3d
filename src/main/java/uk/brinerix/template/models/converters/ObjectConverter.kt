/*
 * Base converter between one subclass-chosen class and Gson JSON.
 */
package uk.brinerix.template.models.converters

import com.google.gson.Gson

abstract class ObjectConverter<T>(val gson: Gson = Gson()) {
    abstract val convertObjectClass: Class<T>

    fun stringToObject(data: String?): T? {
        return gson.fromJson(data, convertObjectClass)
    }

    fun objectToString(mObject: T?): String? {
        // A null object goes to Gson, which writes the text null.
        return gson.toJson(mObject)
    }
}
