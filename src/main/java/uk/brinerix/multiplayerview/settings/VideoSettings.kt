package uk.brinerix.multiplayerview.settings

/**
 * One option of a player's subtitles, audio tracks or video qualities: the track's id, language
 * and width, where the player finds it (its group and track index in the renderer), and whether
 * it stands for the player's own choice (auto) or for none (disabled).
 */
data class VideoSettings(
    var id: String? = null,
    var language: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    var bitrate: Int = 0,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
    val isAuto: Boolean = false,
    val isDisable: Boolean = false
)
