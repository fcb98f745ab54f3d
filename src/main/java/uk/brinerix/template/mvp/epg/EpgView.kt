package uk.brinerix.template.mvp.epg

import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.ScheduleData
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.utils.PopupUtils

/**
 * The TV guide screen, as its presenter answers it: the user's favourite channels, whether a
 * channel may be played (and the parental PIN), and the stream of the channel previewed.
 */
interface EpgView : BaseView {
    fun onFavouritesReceived(data: List<Contents>?)
    fun updateFavourite(assetId: Long, isFavourite: Boolean, message: String?)

    /**
     * Playing needs a sign-in (SIGN_IN) or a subscription (SUBSCRIBE) first.
     */
    fun showEntitlePopup(type: PopupUtils.PopupPlaybackType?)
    fun onEntitlementsResponse(isEntitled: Boolean, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean)
    fun onPinCheck(successful: Boolean, message: String?, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean)

    /**
     * The channel's stream; null when it could not be had.
     */
    fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?)
}
