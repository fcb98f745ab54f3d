package uk.brinerix.template.mvp.autoPlay

import uk.brinerix.template.App

/**
 * How the auto-play screen lays its player over the content, as fractions of the screen's height
 * (RootView), of the background's height (BackgroundView) or of the player controls' height:
 * - the player, and the space left for it above the content, take playerHeightRootViewPercentage;
 * - the background is translucent over the top translucentVisibleHeightPercentage of the player
 *   and opaque below it, with a transition between;
 * - as the player scrolls out, the background gets fully opaque once only
 *   playerControlsVisibleHeightPercentageToApplyMaxOpacity of it shows; the expand button goes
 *   below playerControlsVisibleHeightMinPercentageToHideControls, and the sound below
 *   playerControlsVisibleHeightMinPercentageToMutePlayer.
 */
data class AutoPlaySettings(
    val playerHeightRootViewPercentage: Float,
    val playerSpaceFillerHeightRootViewPercentage: Float,
    val translucentVisibleHeightPercentage: Float,
    val opaquePartBackgroundViewPercentage: Float,
    val transitionSpaceBackgroundViewPercentage: Float,
    val playerControlsVisibleHeightPercentageToApplyMaxOpacity: Float,
    val playerControlsVisibleHeightMinPercentageToHideControls: Float,
    val playerControlsVisibleHeightMinPercentageToMutePlayer: Float,
    /**
     * How much of the player controls showed when the screen was laid out.
     */
    val initialPlayerControlsVisibleHeightPercentage: Float
) {
    companion object {
        private const val PHONE_PLAYER_HEIGHT = 0.35f
        private const val TABLET_PLAYER_HEIGHT = 0.6f

        fun createAutoPlaySettings(playerControlsVisibleHeightPercentage: Float): AutoPlaySettings {
            val playerHeight = if (App.isTablet) TABLET_PLAYER_HEIGHT else PHONE_PLAYER_HEIGHT
            return AutoPlaySettings(
                playerHeightRootViewPercentage = playerHeight,
                playerSpaceFillerHeightRootViewPercentage = playerHeight,
                translucentVisibleHeightPercentage = 0.5f,
                opaquePartBackgroundViewPercentage = playerHeight,
                transitionSpaceBackgroundViewPercentage = playerHeight / 4,
                playerControlsVisibleHeightPercentageToApplyMaxOpacity = 0.5f,
                playerControlsVisibleHeightMinPercentageToHideControls = 0.5f,
                playerControlsVisibleHeightMinPercentageToMutePlayer = 0.25f,
                initialPlayerControlsVisibleHeightPercentage = playerControlsVisibleHeightPercentage.coerceIn(0f, 1f)
            )
        }
    }
}
