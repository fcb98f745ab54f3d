package uk.brinerix.template.models.appiumAccessibilityIDs

/**
 * The ids of a home screen: its title and those of its regular playlists.
 */
interface HomeAccessibilityIDs {
    val titlePage: String
    val regularPlaylistTitle: String
    val regularPlaylistViewAll: String
    val regularPlaylistAssetTitle: String
}
