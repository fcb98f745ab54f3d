/*
 * Declares the callbacks a live TV presenter uses to drive its screen: showing EPG content
 * (optionally with separate on-now data) or an empty state, and appending playlist pages and grid
 * items. It also covers reporting that a playlist has no more assets, and returning video info,
 * entitlement and PIN-check results, including a prompt when playback needs an entitlement.
 */
package uk.brinerix.template.mvp.livetv

import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

interface LiveTvView : BaseView {

    fun displayContent(data: EpgResponse.Data?)
    fun displayContent(epgData: EpgResponse.Data?, onNowData: EpgResponse.Data?)
    fun displayNoContent()
    fun displayPlaylistPage(widget: BasicWidget?, playlist: Playlist?, nextPageUrl: String?)
    fun displayLoadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, epgResponse: EpgResponse?)
    fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?)

    fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?)
    fun showEntitlePopup(type: PopupUtils.PopupPlaybackType?, contentToPlay: Contents?)

    fun onEntitlements(isEntitled: Boolean)
    fun onPinCheck(successful: Boolean, message: String?)

}
