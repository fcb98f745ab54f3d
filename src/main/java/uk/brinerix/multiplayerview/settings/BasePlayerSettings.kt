package uk.brinerix.multiplayerview.settings

import uk.brinerix.analytics.Analytics

/**
 * The settings of one player: the app's player settings with its own scale type, the video
 * quality it starts with (null: the player chooses) and whether ExoPlayer shows its controller
 * buttons (null: as the player has them).
 */
open class BasePlayerSettings @JvmOverloads constructor(
    private val scaleTypeValue: PlayerSettings.ScaleType,
    val playerQuality: VideoSettings? = null,
    val showExoControllerButtons: Boolean? = null,
    private val appPlayerSettings: PlayerSettings? = null
) : PlayerSettings {

    /** The given settings, copied for one player. */
    constructor(playerSettings: PlayerSettings) : this(
        playerSettings.scaleType,
        (playerSettings as? BasePlayerSettings)?.playerQuality,
        (playerSettings as? BasePlayerSettings)?.showExoControllerButtons,
        playerSettings
    )

    private val settings: PlayerSettings
        get() = appPlayerSettings ?: MultiPlayerViewSettings.playerSettings

    override fun getAnalytics(): Analytics = settings.analytics

    override fun getScaleType(): PlayerSettings.ScaleType = scaleTypeValue

    override fun getCurrentPlayerType(): PlayerSettings.PlayerType = settings.currentPlayerType

    override val usePlaybackSpeedSettings: Boolean
        get() = settings.usePlaybackSpeedSettings

    override fun getUseCachedData(): Boolean = settings.useCachedData
}
