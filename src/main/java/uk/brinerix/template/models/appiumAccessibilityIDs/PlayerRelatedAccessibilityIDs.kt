package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.R

/**
 * The ids of a player's controls and of the items of its list of related videos.
 */
open class PlayerRelatedAccessibilityIDs(
    playIcon: String = "",
    pauseIcon: String = "",
    val relatedTitle: String = "",
    val relatedPoster: String = "",
    val relatedMetadata: String = ""
) : PlayerVodAccessibilityIDs(playIcon, pauseIcon) {
    companion object {
        /**
         * The control ids name the player layout.
         */
        fun createAccessibilityIDs(context: Context, playerLayout: String): PlayerRelatedAccessibilityIDs =
            PlayerRelatedAccessibilityIDs(
                playIcon = context.getString(R.string.appium_player_play_icon, playerLayout),
                pauseIcon = context.getString(R.string.appium_player_pause_icon, playerLayout),
                relatedTitle = context.getString(R.string.appium_player_related_title),
                relatedPoster = context.getString(R.string.appium_player_related_poster),
                relatedMetadata = context.getString(R.string.appium_player_related_metadata)
            )
    }
}
