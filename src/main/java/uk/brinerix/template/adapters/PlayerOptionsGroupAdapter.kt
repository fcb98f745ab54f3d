/*
 * Reads the group's entries afresh on every size and bind call, shows each entry's display name
 * with a mark on the selected one, and sends the tapped entry to the callback. It inflates its
 * rows from the shared PlayerOptionsLayout and reuses the group list's ViewHolder, so entry rows
 * and group rows share one item layout.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.data.models.PlayerEntrySettings
import uk.brinerix.multiplayerview.data.models.PlayerGroupSettings
import uk.brinerix.template.R

/**
 * The entries of one player settings group (the speeds, the subtitles, the audio tracks), the
 * chosen one marked; a click hands the entry to onPlayerOptionsEntryClicked.
 */
class PlayerOptionsGroupAdapter(
    private val playerGroupSettings: PlayerGroupSettings<*>,
    private val playerOptionsLayout: PlayerOptionsGroupCollectionAdapter.PlayerOptionsLayout,
    private val onPlayerOptionsEntryClicked: (playerOptionsEntrySettings: PlayerEntrySettings) -> Unit
) : RecyclerView.Adapter<PlayerOptionsGroupCollectionAdapter.ViewHolder>() {

    /**
     * A getter rather than a copy, so every call sees the group's current list; the adapter still
     * has to be notified when that list changes.
     */
    private val entries: List<PlayerEntrySettings> get() = playerGroupSettings.playerEntrySettingsList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerOptionsGroupCollectionAdapter.ViewHolder =
        PlayerOptionsGroupCollectionAdapter.ViewHolder(
            LayoutInflater.from(parent.context).inflate(playerOptionsLayout.itemLayout, parent, false)
        )

    override fun onBindViewHolder(holder: PlayerOptionsGroupCollectionAdapter.ViewHolder, position: Int) {
        val entry = entries[position]
        holder.name.text = entry.displayName
        // The empty string clears a mark left on a recycled row that last showed the selected
        // entry.
        holder.value.text = if (entry.isSelected) holder.itemView.context.getString(R.string.selected_mark) else ""
        // Also sets the row's selected view state, which drawable state lists in the item layout
        // can react to.
        holder.itemView.isSelected = entry.isSelected
        // The listener is replaced on every bind, so a recycled row reports the entry it now
        // shows, not an earlier one.
        holder.itemView.setOnClickListener { onPlayerOptionsEntryClicked(entry) }
    }

    override fun getItemCount(): Int = entries.size
}
