/*
 * Declares the callbacks a listing screen receives from its presenter: content and playlist pages
 * to draw, PIN and entitlement results, favourite state, and messages to show.
 */
package uk.brinerix.template.mvp.listing

import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Screen contract for the listing; the PIN and click methods pass the clicked item together with
 * its list, either of which may be missing.
 */
interface ListingView : BaseView {
    fun displayPinPopup(clickedObject: Contents?, listItems: List<Contents>?)
    fun onPinCheck(
        successful: Boolean, message: String?, clickedObject: Contents?,
        listItems: List<Contents>?
    )

    fun displayContent(menuOptionResponseData: MenuOptionResponse.Data?)
    fun showToastMessage(message: String?)
    fun setCanUpdateFavourite(canUpdateFavourite: Boolean)
    fun updateFavourite(assetId: Int, isFavourite: Boolean)
    /**
     * The clicked item and its list arrive with a displayParental flag, which the implementation
     * acts on when it handles the click.
     */
    fun goToDealWithClick(
        clickedObject: Contents?,
        listItems: List<Contents>?,
        displayParental: Boolean
    )

    fun onNotEntitled()
    fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?)
    /**
     * Both the page items and nextPageUrl may be null, and single entries inside the list may also
     * be null.
     */
    fun displayPlaylistPage(widget: BasicWidget?, content: List<Contents?>?, nextPageUrl: String?)
    fun displayPlaylistRefContent(menuOption: Options?)
    fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?)
    fun displayNoContent()
}
