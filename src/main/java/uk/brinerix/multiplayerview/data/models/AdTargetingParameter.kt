package uk.brinerix.multiplayerview.data.models

/**
 * One ad targeting parameter that is added, as a query parameter, to a video's stream and VMAP
 * urls.
 */
data class AdTargetingParameter(
    val name: String? = null,
    val value: String? = null
)
