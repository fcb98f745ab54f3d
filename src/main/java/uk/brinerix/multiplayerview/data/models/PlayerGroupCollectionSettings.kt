/*
 * Holds a list of group settings and offers typed lookups over it.
 */
package uk.brinerix.multiplayerview.data.models

interface PlayerGroupCollectionSettings : PlayerSettings {
    /**
     * Each lookup below rescans this list on every access and returns the first group of its type,
     * or null when none is present.
     */
    var playerGroupSettingsList: MutableList<PlayerGroupSettings<*>>

    // TODO: cache the values here?

    val audioTrackGroupSettings: AudioTrackGroupSettings?
        get() = this.playerGroupSettingsList.filterIsInstance<AudioTrackGroupSettings>().firstOrNull()

    val captionsGroupSettings: CaptionsGroupSettings?
        get() = this.playerGroupSettingsList.filterIsInstance<CaptionsGroupSettings>().firstOrNull()

    val playbackSpeedGroupSettings: PlaybackSpeedGroupSettings?
        get() = this.playerGroupSettingsList.filterIsInstance<PlaybackSpeedGroupSettings>().firstOrNull()
}
