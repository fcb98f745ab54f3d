package uk.brinerix.template.analytics.player

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.models.dto.Contents

/**
 * Playback events of an asset on demand: the asset, its type and the position reached, in seconds.
 */
class VodAnalyticsPlayerFirebaseAnalyticsData(
    playerView: MultiPlayerView,
    getCurrentContent: () -> Contents?
) : BaseAnalyticsPlayerFirebaseAnalyticsData(playerView, getCurrentContent) {

    override fun sendVideoAnalytics(key: String, currentContent: Contents?) {
        // Nothing is playing, so there is nothing to report.
        currentContent ?: return
        val parameters = mutableMapOf<String, Any>(
            "content_id" to currentContent.id,
            "content_name" to (currentContent.name ?: ""),
            "content_type" to (currentContent.type ?: ""),
            "position" to playerView.playbackPosition / 1000
        )
        track(key, parameters)
    }
}
