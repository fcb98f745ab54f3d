/*
 * Builds Gson JsonObjects either from a names array matched by index to vararg values, or from
 * String pairs used as name and value.
 */
package uk.brinerix.template.api.utils

import android.util.Pair
import com.google.gson.JsonObject

object JsonUtils {

    val TAG = JsonUtils::class.java.name


    /**
     * Names and values are matched by index, and arrays of different lengths throw
     * IllegalArgumentException. Because the Int branch is tested first, a null value is stored as
     * -1. Long, String and Boolean values are stored as they are, and any other type, such as
     * Double, throws.
     */
    fun convertFieldsToJson(paramsNames: Array<String>, vararg paramsValues: Any?): JsonObject {

        if (paramsNames.size == paramsValues.size) {
            val json = JsonObject()
            for (i in paramsNames.indices) {
                if (paramsValues[i] == null || paramsValues[i] is Int) {
                    json.addProperty(paramsNames[i], paramsValues[i] as? Int ?: -1)
                } else if (paramsValues[i] == null || paramsValues[i] is Long) {
                    json.addProperty(paramsNames[i], paramsValues[i] as? Long ?: -1L)
                } else if (paramsValues[i] == null || paramsValues[i] is String) {
                    json.addProperty(paramsNames[i], paramsValues[i] as? String ?: "")
                } else if (paramsValues[i] == null || paramsValues[i] is Boolean) {
                    json.addProperty(paramsNames[i], paramsValues[i] as? Boolean ?: false)
                } else {
                    throw IllegalArgumentException("Unsupported parameter type. Supported formats: boolean, int and String")
                }
            }
            return json
        } else {
            throw IllegalArgumentException("Parameters names list should be the same size as " +
                    "it's correspondent values")
        }

    }

    /**
     * Expects a pair with the json values name and value to generate the object.
     * e.g. JsonUtils.convertPairsJsonValueToJson(Pair<String, String>("key", "value"))
     * @param elements pair with the name and the value
     * @return JsonObject generated from the parameter list
     */
    fun convertPairsJsonValueToJson(vararg elements: Pair<String, String>): JsonObject {

        val json = JsonObject()
        for (el in elements) {
            // addProperty on an existing name replaces it, so a repeated key keeps its last value.
            json.addProperty(el.first, el.second)
        }
        return json
    }

}
