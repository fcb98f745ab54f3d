package uk.brinerix.template.utils

import kotlin.jvm.internal.Ref
import uk.brinerix.multiplayerview.data.models.PlayerEntrySettings

/**
 * The click on an entry of the player's options popup: choosing an entry means the player resumes
 * when the popup closes, then the entry goes to onPlayerOptionsEntryClicked.
 */
class PlayerEntryClickListener(
    private val resumePlayerOnDismiss: Ref.BooleanRef,
    private val onPlayerOptionsEntryClicked: (playerOptionsEntrySettings: PlayerEntrySettings) -> Unit
) : (PlayerEntrySettings) -> Unit {
    override fun invoke(playerEntrySettings: PlayerEntrySettings) {
        resumePlayerOnDismiss.element = true
        onPlayerOptionsEntryClicked(playerEntrySettings)
    }
}
