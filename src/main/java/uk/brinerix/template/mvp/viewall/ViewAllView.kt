/*
 * Declares what a view-all screen must provide on top of BaseView: showing a whole playlist
 * response, showing a widget's page of contents with its next page URL, reacting to a clicked
 * item, showing a PIN prompt and its check result, and marking a widget as having no further
 * assets.
 */
package uk.brinerix.template.mvp.viewall

import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.PlaylistResponse
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

interface ViewAllView : BaseView {

    fun displayPlaylist(
        playlistResponse: PlaylistResponse?
    )

    fun displayPlaylistPage(
        widget: BasicWidget?,
        contents: List<Contents>?,
        nextPageUrl: String?
    )

    fun goToDealWithClick(
        clickedObject: Contents?,
        listItems: List<Contents>?
    )

    fun onPinCheck(
        successful: Boolean,
        message: String?,
        clickedObject: Contents?,
        listItems: List<Contents>?
    )

    fun displayPinPopup(
        clickedObject: Contents?,
        listItems: List<Contents>?
    )

    fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?)

}
