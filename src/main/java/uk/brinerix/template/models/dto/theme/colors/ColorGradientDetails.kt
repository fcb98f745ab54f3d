package uk.brinerix.template.models.dto.theme.colors

import com.google.gson.annotations.SerializedName

/**
 * A colour (code and alpha) that may be drawn as a gradient instead.
 */
data class ColorGradientDetails(
    @SerializedName("color_code")
    val code: String?,
    val alpha: Float?,
    val gradient: Gradient?,
)
