/*
 * Describes a text font read from JSON and turns its case and weight strings into enums, matching
 * them case-insensitively and using a default when nothing matches.
 */
package uk.brinerix.template.models.dto.theme.fonts

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class FontDetails(
    val family: String?,
    val size: Int?,
    val textWeight: String?,
    @SerializedName("text_case")
    val textCase: String?,
    val color: ColorDetails?,
) {
    val casing = CasingType.getByValue(textCase)
    val weight = WeightType.getByValue(textWeight)

    enum class CasingType(val str: String) {
        UPPER("upper_case"),
        SENTENCE("sentence_case"),
        TITLE("title_case");

        companion object {
            /**
             * The input is lowercased with the default locale first, so "UPPER_CASE" maps to
             * UPPER. Null, unknown and "sentence_case" text all give SENTENCE.
             */
            fun getByValue(str: String?) =
                when (str?.lowercase(Locale.getDefault())) {
                    UPPER.str -> UPPER
                    TITLE.str -> TITLE
                    else -> SENTENCE
                }
        }
    }

    enum class WeightType(val str:String) {
        LIGHT("light"), REGULAR("regular"), BOLD("bold"), BOLDER("bolder");

        companion object {
            /**
             * REGULAR is reached only through the fallback, so "regular", null and unknown weights
             * all give REGULAR.
             */
            fun getByValue(str: String?) = when(str?.lowercase(Locale.getDefault())) {
                LIGHT.str -> LIGHT
                BOLD.str -> BOLD
                BOLDER.str -> BOLDER
                else -> REGULAR
            }
        }
    }
}
