package uk.brinerix.template.analytics.player

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.models.dto.Contents

/**
 * Playback events of a live channel: the channel and the programme on air when the event happens.
 */
class LiveAnalyticsPlayerFirebaseAnalyticsData(
    playerView: MultiPlayerView,
    getCurrentContent: () -> Contents?
) : BaseAnalyticsPlayerFirebaseAnalyticsData(playerView, getCurrentContent) {

    override fun sendVideoAnalytics(key: String, currentContent: Contents?) {
        currentContent ?: return
        val programme = currentContent.scheduling?.firstOrNull { it.isLive == true }
        val parameters = mutableMapOf<String, Any>(
            "channel_id" to currentContent.id,
            "channel_name" to (currentContent.name ?: ""),
            "programme_name" to (programme?.name ?: "")
        )
        track(key, parameters)
    }
}
