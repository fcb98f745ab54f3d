/*
 * Holds the accessibility ids of the details screen, each read from a string resource. The page
 * title id is formatted with the asset's type turned to snake lower case, so each asset type gets
 * its own title id, while the season and episode ids are fixed strings. @Parcel lets Parceler
 * carry the ids between screens.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import org.parceler.Parcel
import uk.brinerix.template.R
import uk.brinerix.template.extensions.toSnakeLowerCase
import uk.brinerix.template.models.dto.AssetResponse

@Parcel
data class DetailsAccessibilityIDs(
    val titlePage: String = "",
    val seasonTitle: String = "",
    val seasonsListContainer: String = "",
    val episodeTitle: String = ""
) {
    companion object {
        /**
         * A null context gives null; the page title names the type of the asset.
         */
        fun createAccessibilityIDs(context: Context?, assetResponse: AssetResponse?): DetailsAccessibilityIDs? {
            context ?: return null
            // The type is passed to toSnakeLowerCase even when the response, its asset or its type
            // is null, because the extension takes a nullable receiver.
            return DetailsAccessibilityIDs(
                titlePage = context.getString(
                    R.string.appium_details_page_title,
                    assetResponse?.dataAsset?.type.toSnakeLowerCase()
                ),
                seasonTitle = context.getString(R.string.appium_details_season_title),
                seasonsListContainer = context.getString(R.string.appium_details_seasons_list_container),
                episodeTitle = context.getString(R.string.appium_details_episode_title)
            )
        }
    }
}
