package uk.brinerix.template.models.appiumAccessibilityIDs

import android.content.Context
import uk.brinerix.template.mvp.player.PlayerActivity

/**
 * The ids of the video player's controls.
 */
open class PlayerVodAccessibilityIDs(
    val playIcon: String = "",
    val pauseIcon: String = ""
) {
    companion object {
        /**
         * A null context gives null. Every player layout lists related videos, so the ids carry
         * theirs too.
         */
        fun createAccessibilityIDs(context: Context?, playerType: PlayerActivity.PlayerType?): PlayerVodAccessibilityIDs? {
            context ?: return null
            return PlayerRelatedAccessibilityIDs.createAccessibilityIDs(
                context,
                (playerType ?: PlayerActivity.PlayerType.PLAYER_A).value
            )
        }
    }
}
