/*
 * Shows one row per settings group, with the group's name on the left and the display name of its
 * selected entry as the value. The group list is read through a getter on each call, so rows
 * follow the settings object as it stands. The nested PlayerOptionsLayout and ViewHolder are also
 * used by PlayerOptionsGroupAdapter, so entry rows and group rows share one layout.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.PlayerGroupSettings
import uk.brinerix.template.R

/**
 * The player's settings groups (speed, subtitles, audio), each with the entry chosen in it; a click
 * hands the group to onPlayerOptionsGroupClicked.
 */
class PlayerOptionsGroupCollectionAdapter(
    private val playerGroupCollectionSettings: PlayerGroupCollectionSettings,
    private val playerOptionsLayout: PlayerOptionsLayout,
    private val onPlayerOptionsGroupClicked: (playerOptionsGroup: PlayerGroupSettings<*>) -> Unit
) : RecyclerView.Adapter<PlayerOptionsGroupCollectionAdapter.ViewHolder>() {

    /**
     * The look of the players' options lists; each player layout has its own.
     */
    enum class PlayerOptionsLayout(val itemLayout: Int) {
        /**
         * The only value, so every row of both adapters inflates this item layout.
         */
        PLAYER_OPTIONS_E(R.layout.list_item_player_option)
    }

    /**
     * A getter, so the size and each bind read the current list of groups.
     */
    private val groups get() = playerGroupCollectionSettings.playerGroupSettingsList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(playerOptionsLayout.itemLayout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groups[position]
        holder.name.text = group.displayName
        // Null when the group has no selected entry; setting null text leaves the value empty and
        // clears what a recycled row showed.
        holder.value.text = group.selectedPlayerEntrySettings?.displayName
        // Set on each bind so a recycled row reports the group it now shows.
        holder.itemView.setOnClickListener { onPlayerOptionsGroupClicked(group) }
    }

    override fun getItemCount(): Int = groups.size

    /**
     * requireViewById throws if either id is missing, so any item layout added to
     * PlayerOptionsLayout must contain both text views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.requireViewById(R.id.player_option_name_tv)
        val value: TextView = itemView.requireViewById(R.id.player_option_value_tv)
    }
}
