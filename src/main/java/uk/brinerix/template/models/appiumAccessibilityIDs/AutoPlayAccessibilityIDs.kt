/*
 * Builds the Appium accessibility id strings for an autoplay home page from string resources.
 * Video and hero-image variants share the playlist fields from HomeAccessibilityIDs, and each also
 * fills one extra field of its own.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R
import uk.brinerix.template.extensions.toSnakeLowerCase
import uk.brinerix.template.models.dto.Options

/**
 * Fields that a variant does not set keep their "" default, so fullscreenButton stays empty for
 * image pages and optionImage stays empty for video pages.
 */
data class AutoPlayAccessibilityIDs(
    override val titlePage: String="",
    override val regularPlaylistTitle: String = "",
    override val regularPlaylistViewAll: String = "",
    override val regularPlaylistAssetTitle: String = "",
    val fullscreenButton: String= "",
    val optionImage: String= "",
): HomeAccessibilityIDs {
    companion object{
        fun createAccessibilityIDs(context: Context?, menuOptions: Options?): AutoPlayAccessibilityIDs? {
            // Returns null when the context or options are missing or the option is not an
            // autoplay one.
            return if (context != null && menuOptions != null && menuOptions.isAutoPlayOption) {
                // The video flag is checked first, so an option flagged as both video and image
                // gets the video ids.
                if (menuOptions.isAutoPlayVideoOption) {
                    AutoPlayAccessibilityIDs(
                        titlePage= context.getString(R.string.appium_home_autoplay_page_title, menuOptions.originalName.toSnakeLowerCase()),
                        regularPlaylistTitle= context.getString(R.string.appium_home_autoplay_playlist_title),
                        regularPlaylistViewAll= context.getString(R.string.appium_home_autoplay_playlist_view_all),
                        regularPlaylistAssetTitle= context.getString(R.string.appium_home_autoplay_playlist_asset_title),
                        fullscreenButton= context.getString(R.string.appium_home_autoplay_fullscreen),
                    )
                }
                else if (menuOptions.isAutoPlayImageOption) {
                    // The title resource takes originalName converted by toSnakeLowerCase as its
                    // format argument, as in the video branch.
                    AutoPlayAccessibilityIDs(
                        titlePage= context.getString(R.string.appium_home_heroimage_page_title, menuOptions.originalName.toSnakeLowerCase()),
                        regularPlaylistTitle= context.getString(R.string.appium_home_heroimage_playlist_title),
                        regularPlaylistViewAll= context.getString(R.string.appium_home_heroimage_playlist_view_all),
                        regularPlaylistAssetTitle= context.getString(R.string.appium_home_heroimage_playlist_asset_title),
                        optionImage = context.getString(R.string.appium_home_heroimage_image),
                    )
                }else null
            }
            else null
        }
    }
}
