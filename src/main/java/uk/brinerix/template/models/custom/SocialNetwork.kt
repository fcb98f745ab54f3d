package uk.brinerix.template.models.custom

/**
 * A social network link of the side menu: its name, url and accessibility id.
 */
data class SocialNetwork(
    val name: String,
    val url: String?,
    val accessibilityID: String
)
