/*
 * Holds the accessibility ID strings that identify search-screen elements, filled from string
 * resources by the companion factory according to the search type. The Parceler annotation lets
 * instances travel between Android components.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import org.parceler.Parcel
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.SearchSettings

/**
 * Every field defaults to an empty string, so Kotlin also generates a no-argument constructor.
 */
@Parcel
data class SearchAccessibilityIDs(
    val pageTitle:String = "",
    val inputBox:String = "",
    val movies:String = "",
    val series:String = "",
    val channels:String = "",
    val assetTitle:String = ""
) {
    companion object {
        /**
         * Returns null when context is null; otherwise each value comes from getString, in
         * constructor order from pageTitle to assetTitle.
         */
        fun createAccessibilityIDs(context: Context?, searchType: SearchSettings.SearchType): SearchAccessibilityIDs? {
            return context?.let {
                // The when is the let's result, so it must cover every SearchType and a new
                // constant needs its own branch.
                when (searchType){
                    SearchSettings.SearchType.NORMAL -> {
                        SearchAccessibilityIDs(
                            context.getString(R.string.appium_search_page_title),
                            context.getString(R.string.appium_search_input_box),
                            context.getString(R.string.appium_search_movies_tab_text),
                            context.getString(R.string.appium_search_series_tab_text),
                            context.getString(R.string.appium_search_channels_tab_text),
                            context.getString(R.string.appium_search_asset_title),
                        )
                    }
                    // Reads the same six resources as the NORMAL branch.
                    SearchSettings.SearchType.ADVANCED -> {
                        SearchAccessibilityIDs(
                            context.getString(R.string.appium_search_page_title),
                            context.getString(R.string.appium_search_input_box),
                            context.getString(R.string.appium_search_movies_tab_text),
                            context.getString(R.string.appium_search_series_tab_text),
                            context.getString(R.string.appium_search_channels_tab_text),
                            context.getString(R.string.appium_search_asset_title),
                        )
                    }
                }
            }
        }
    }
}
