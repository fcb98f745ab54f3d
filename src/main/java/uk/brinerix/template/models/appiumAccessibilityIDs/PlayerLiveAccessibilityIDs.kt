/*
 * Builds the live player's ids by asking the related-videos player for the ids of the given layout
 * and copying all five into this subclass. A live player therefore exposes the same play, pause
 * and related-item ids as that player for the same layout.
 */
package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context

/**
 * The ids of a live player: its controls and its lists.
 */
class PlayerLiveAccessibilityIDs(
    playIcon: String = "",
    pauseIcon: String = "",
    relatedTitle: String = "",
    relatedPoster: String = "",
    relatedMetadata: String = ""
) : PlayerRelatedAccessibilityIDs(playIcon, pauseIcon, relatedTitle, relatedPoster, relatedMetadata) {
    companion object {
        /**
         * A null context gives null.
         */
        fun createAccessibilityIDs(context: Context?, playerLayout: String): PlayerLiveAccessibilityIDs? {
            context ?: return null
            // The parent factory takes a non-null context, which the early return above has
            // already ensured.
            val ids = PlayerRelatedAccessibilityIDs.createAccessibilityIDs(context, playerLayout)
            return PlayerLiveAccessibilityIDs(
                ids.playIcon, ids.pauseIcon, ids.relatedTitle, ids.relatedPoster, ids.relatedMetadata
            )
        }
    }
}
