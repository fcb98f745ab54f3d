/*
 * Declares what a live-event details screen is told: asset data, reminder add, remove and lookup
 * results, status changes, user rating, event and on-demand video info, and messages.
 */
package uk.brinerix.template.mvp.liveEvents

import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.details.BaseDetailsView

interface LiveEventDetailsView : BaseDetailsView {
    fun showAssetDetailsFrom(response: AssetResponse)
    fun showToastMessage(message: String?)
    fun onReminderAdded()
    fun onReminderRemoved()
    fun onStatusUpdated(status: String?)
    fun displayUserRating(userRating: Int)
    fun onVideoInfo(eventVideoInfo: VideoInfoResponse?, vodVideoInfo: VideoInfoResponse?)
    fun onReminderExistsUpdateButton(reminder: LiveEventReminder)
    /**
     * Both lookup results carry the asset data, and a found lookup also hands over the stored
     * reminder.
     */
    fun onReminderNotFound(assetData: AssetResponse.Data)
    fun onReminderFound(reminder: LiveEventReminder, assetData: AssetResponse.Data)
}
