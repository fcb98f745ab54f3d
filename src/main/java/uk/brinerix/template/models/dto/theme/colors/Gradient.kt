package uk.brinerix.template.models.dto.theme.colors

import com.google.gson.annotations.SerializedName

/**
 * A gradient fill: its angle and the colours it runs through.
 */
data class Gradient(
    val angle: Int?,
    @SerializedName("colors")
    val colors: List<ColorGradientDetails>?,
)
