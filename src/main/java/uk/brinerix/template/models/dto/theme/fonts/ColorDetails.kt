/*
 * Combines a colour code and an optional alpha from JSON into one hex string that carries the
 * alpha byte.
 */
package uk.brinerix.template.models.dto.theme.fonts

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToInt

data class ColorDetails(
    @SerializedName("color_code")
    val colorCode: String?,
    val alpha: Float?,
) {
    /**
     * For example "#336699" with alpha 0.5 gives "#80336699", and a null colour code gives null.
     */
    val hex = convertToSingleHex(colorCode, alpha)

    companion object {
        // Alpha 0.5 scales to 127.5, which rounds to 128 and becomes "80"; a null alpha gives
        // "ff".
        fun convertAlphaToHex(alpha: Float?) = (alpha?.times(255)?.roundToInt() ?: 255).toString(16).padStart(2, '0')


        // Inserts the alpha hex right after the leading character (e.g. '#')
        fun convertToSingleHex(colorCode: String?, alpha: Float?) =
            colorCode
                ?.toMutableList()
                ?.let { chars ->

                    "${chars[0]}${convertAlphaToHex(alpha)}${
                        chars.subList(1, chars.size).joinToString("")
                    }"
                }

    }
}
