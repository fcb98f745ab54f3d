/*
 * Holds a color as a resource id plus an optional hex string and gradient; the secondary
 * constructor builds one from gradient details by folding their alpha into the hex code.
 */
package uk.brinerix.template.models.custom.theme

import kotlin.math.roundToInt
import uk.brinerix.template.models.dto.theme.colors.ColorGradientDetails
import uk.brinerix.template.models.dto.theme.colors.Gradient

data class Color(
    val colorResId: Int,
    val colorHex: String?,
    val gradient: Gradient?
) {

    constructor(
        colorResId: Int,
        colorGradient: ColorGradientDetails
    ) : this(
        colorResId,
        convertToSingleHex(colorGradient.code, colorGradient.alpha),
        colorGradient.gradient
    )

    companion object {

        private fun convertAlphaToHex(alpha: Float?): String {
            // Scales alpha from 0..1 to 0..255 with rounding, so 0.5 gives 128; a null alpha means
            // fully opaque, 255.
            val alphaValue = alpha?.let { (it * 255).roundToInt() } ?: 255
            return alphaValue.toString(16).padStart(2, '0')
        }

        /**
         * Convert a color with its alpha to a single color Hex.
         */
        fun convertToSingleHex(colorCode: String?, alpha: Float?): String? {
            var newColorCode = colorCode
            colorCode?.let { cc ->
                val charArray = colorCode.toMutableList()
                val initialCharacter = charArray[0]
                val alphaHex = convertAlphaToHex(alpha)
                // Puts the alpha byte right after the first character, so "#FF0000" with alpha 0.5
                // becomes "#80FF0000".
                newColorCode = initialCharacter.toString() + alphaHex + charArray.subList(1, charArray.size).joinToString("")
            }
            return newColorCode
        }
    }
}
