package uk.brinerix.multiplayerview.analytics

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

/**
 * A video that failed to play: the video, its id, the ad configuration it played with, the
 * source it came from, and the player's error code and name.
 */
class VideoPlaybackFailureEvent(
    private val video: String,
    private val videoId: String,
    private val adUrl: String,
    private val sourceTrackingId: String,
    private val videoErrorCode: String,
    private val videoErrorName: String,
) : CustomEvent {

    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        return mutableMapOf(
            "Video" to video,
            "Video_id" to videoId,
            "Ad_url" to adUrl,
            "Source_tracking_id" to sourceTrackingId,
            "Video_error_code" to videoErrorCode,
            "Video_error_name" to videoErrorName,
        )
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "Video_Playback_Failure"
    }
}
