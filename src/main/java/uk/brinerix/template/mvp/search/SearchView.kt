package uk.brinerix.template.mvp.search

import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.SearchResponse
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * A search screen: the results, the next pages of their lists, and a result opened (behind the
 * entitlement and parental PIN checks for a channel).
 */
interface SearchView : BaseView, OnItemClickedListener, OnLoadMoreListener, OnTabClickListener {
    fun displaySearchResults(searchResponse: SearchResponse?)
    fun displayNoResults()
    fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?)
    fun displayPlaylistPage(widget: BasicWidget?, contents: List<Contents>, nextPageUrl: String?)

    /**
     * The result is for older viewers than the profile allows: the parental PIN is asked first.
     */
    fun displayPinPopup(clickedObject: Contents?, listItems: List<Contents>)
    fun onPinCheck(successful: Boolean, message: String?, clickedObject: Contents?, listItems: List<Contents>)

    /**
     * The result may be opened.
     */
    fun goToDealWithClick(clickedObject: Contents?, listItems: List<Contents>)
}
