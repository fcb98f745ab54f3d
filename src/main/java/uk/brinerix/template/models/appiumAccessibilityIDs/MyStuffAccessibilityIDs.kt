/*
 * Builds accessibility IDs for a My Stuff page from string resources, formatting the page title
 * from the Options name. A null Context returns null.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R
import uk.brinerix.template.extensions.toSnakeLowerCase
import uk.brinerix.template.models.dto.Options

data class MyStuffAccessibilityIDs(
    val titlePage: String = "",
    val recentlyWatched: String = "",
    val favourites: String = "",
    val assetTitle: String = ""
) {
    companion object {
        fun createAccessibilityIDs(context: Context?, options: Options?): MyStuffAccessibilityIDs? {
            context ?: return null

            return MyStuffAccessibilityIDs(
                titlePage = context.getString(
                    R.string.appium_mystuff_page_title,
                    options?.originalName.toSnakeLowerCase()
                ),
                recentlyWatched = context.getString(R.string.appium_mystuff_recently_watched),
                favourites = context.getString(R.string.appium_mystuff_favorites),
                assetTitle = context.getString(R.string.appium_mystuff_asset_title)
            )
        }
    }
}
