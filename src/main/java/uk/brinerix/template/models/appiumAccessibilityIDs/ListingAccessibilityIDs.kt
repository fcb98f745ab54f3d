/*
 * Builds accessibility IDs for a home listing page; the class implements HomeAccessibilityIDs and
 * is marked @Parcel for the Parceler library. When a non-null AutoPlayAccessibilityIDs is passed,
 * its title and regular playlist IDs are used. Otherwise those IDs come from string resources, and
 * the featured playlist IDs always come from resources.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import org.parceler.Parcel
import uk.brinerix.template.R
import uk.brinerix.template.extensions.toSnakeLowerCase
import uk.brinerix.template.models.dto.Options

@Parcel
data class ListingAccessibilityIDs(
    override val titlePage: String= "",
    override val regularPlaylistTitle: String= "",
    override val regularPlaylistViewAll: String= "",
    override val regularPlaylistAssetTitle: String= "",
    val featuredPlaylistTitle: String = "",
    val featuredPlaylistAssetTitle: String = ""
) : HomeAccessibilityIDs {
    companion object {
        @JvmOverloads
        fun createAccessibilityIDs(context: Context?, option: Options?, autoPlayAccessibilityIDs: AutoPlayAccessibilityIDs? = null): ListingAccessibilityIDs? {
            context ?: return null

            return ListingAccessibilityIDs(
                titlePage = autoPlayAccessibilityIDs?.titlePage ?: option?.let {
                    context.getString(
                        R.string.appium_home_listing_page_title,
                        it.originalName.toSnakeLowerCase()
                    )
                } ?: "",
                featuredPlaylistTitle = context.getString(R.string.appium_home_listing_carousel_playlist_title),
                featuredPlaylistAssetTitle = context.getString(R.string.appium_home_listing_carousel_asset_title),
                regularPlaylistTitle = autoPlayAccessibilityIDs?.regularPlaylistTitle ?: context.getString(R.string.appium_home_listing_playlist_title),
                regularPlaylistViewAll = autoPlayAccessibilityIDs?.regularPlaylistViewAll ?: context.getString(R.string.appium_home_listing_playlist_view_all),
                regularPlaylistAssetTitle = autoPlayAccessibilityIDs?.regularPlaylistAssetTitle ?: context.getString(R.string.appium_home_listing_playlist_asset_title)
            )
        }
    }
}
