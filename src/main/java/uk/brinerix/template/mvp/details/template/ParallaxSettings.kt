package uk.brinerix.template.mvp.details.template

/**
 * How the details I screen lays its asset image under the scrolling content, as fractions of
 * the screen's height (RootView) or of the background's height (BackgroundView):
 * - the image is shown whole at the top, taking assetVisibleHeightRootViewPercentage;
 * - the content starts after its last quarter (assetSpaceFillerHeightRootViewPercentage), so the
 *   buttons overlap the image;
 * - the background behind the content is opaque below the image, with a transition as tall as
 *   that overlap, and translucent in the top translucentVisibleHeightPercentage of the image;
 * - the background over the image is fully opaque once the image is scrolled out down to
 *   assetVisibleHeightPercentageToApplyMaxOpacity of its height.
 */
data class ParallaxSettings(
    val assetVisibleHeightRootViewPercentage: Float,
    val assetSpaceFillerHeightRootViewPercentage: Float,
    val translucentVisibleHeightPercentage: Float,
    val opaquePartBackgroundViewPercentage: Float,
    val transitionSpaceBackgroundViewPercentage: Float,
    val assetVisibleHeightPercentageToApplyMaxOpacity: Float
) {
    companion object {
        private const val MIN_ASSET_HEIGHT_PERCENTAGE = 0.3f
        private const val MAX_ASSET_HEIGHT_PERCENTAGE = 0.6f
        private const val CONTENT_OVERLAP = 0.25f

        /**
         * The settings for an image that takes assetImageRootViewRatio of the screen's height
         * (kept between 30% and 60%; 60% when unknown).
         */
        fun createParallaxSettings(assetImageRootViewRatio: Float): ParallaxSettings {
            val assetHeight = assetImageRootViewRatio.takeIf { it.isFinite() && it > 0f }
                ?.coerceIn(MIN_ASSET_HEIGHT_PERCENTAGE, MAX_ASSET_HEIGHT_PERCENTAGE)
                ?: MAX_ASSET_HEIGHT_PERCENTAGE
            return ParallaxSettings(
                assetVisibleHeightRootViewPercentage = assetHeight,
                assetSpaceFillerHeightRootViewPercentage = assetHeight * (1 - CONTENT_OVERLAP),
                translucentVisibleHeightPercentage = 0.5f,
                opaquePartBackgroundViewPercentage = assetHeight,
                transitionSpaceBackgroundViewPercentage = assetHeight * CONTENT_OVERLAP,
                assetVisibleHeightPercentageToApplyMaxOpacity = 0.5f
            )
        }
    }
}
