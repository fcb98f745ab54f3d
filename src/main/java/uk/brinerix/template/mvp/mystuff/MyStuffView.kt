package uk.brinerix.template.mvp.mystuff

import uk.brinerix.template.models.dto.MyStuffLayoutResponse
import uk.brinerix.template.mvp.listing.ListingView

/**
 * My stuff view interface.
 */
interface MyStuffView : ListingView {
    /**
     * Displays the loading progress bar with the option to show/hide the background below.
     *
     * @param isLoading <code>true</code> if you want to show the spinner, <code>false</code> otherwise.
     * @param showBackground <code>true</code> if you want to show background, <code>false</code> otherwise.
     */
    fun displayLoading(isLoading: Boolean, showBackground: Boolean)

    /**
     * Called when login is required.
     */
    fun onLoginRequired()

    /**
     * Called when there is no assets.
     */
    fun displayNoAssets()

    /**
     * Gets the layout assets.
     */
    fun onLayout(layoutResponse: MyStuffLayoutResponse)

    /**
     * @return a list of my stuff types depending on the menu settings.
     */
    fun getMyStuffAssetTypes(): List<String?>
}
