package uk.brinerix.template.models.custom

/**
 * The texts of the offline screen, from the local config.
 */
data class OfflineObject(
    val title: String?,
    val description: String?
)
