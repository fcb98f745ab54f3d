package uk.brinerix.multiplayerview.analytics

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

/**
 * An ad that failed with its video: the video, the ad configuration, the video's id, the source
 * it came from, and the player's error code and name.
 */
class VideoAdsEvent(
    private val video: String,
    private val adUrl: String,
    private val videoId: String,
    private val sourceTrackingId: String,
    private val videoErrorCode: String,
    private val videoErrorName: String,
) : CustomEvent {

    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        return mutableMapOf(
            "Video" to video,
            "Ad_url" to adUrl,
            "Video_id" to videoId,
            "Source_tracking_id" to sourceTrackingId,
            "Video_error_code" to videoErrorCode,
            "Video_error_name" to videoErrorName,
        )
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "Video_Ads"
    }
}
