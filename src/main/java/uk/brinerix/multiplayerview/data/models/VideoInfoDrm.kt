package uk.brinerix.multiplayerview.data.models

/**
 * What ExoPlayer needs to play a protected stream: the licence server's url, the DRM scheme
 * ("widevine", "playready", "clearkey" or a UUID), and the licence request's properties as
 * name, value, name, value...
 */
data class VideoInfoDrm(
    val licenseUrl: String? = null,
    val scheme: String? = null,
    val requestProperties: List<String>? = null
)
