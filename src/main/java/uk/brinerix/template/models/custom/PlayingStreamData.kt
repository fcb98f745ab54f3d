package uk.brinerix.template.models.custom

/**
 * The asset that is playing and its position, kept to resume it.
 */
data class PlayingStreamData(
    val assetId: Int,
    val playingTime: Long
)
