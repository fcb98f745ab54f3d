package uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer

import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.util.Util
import java.util.UUID

/**
 * ExoPlayer helpers of the library's player.
 */
object DemoUtil {

    /**
     * The UUID of the DRM scheme ("widevine", "playready", "clearkey" or a UUID); throws
     * UnsupportedDrmException for any other.
     */
    @Throws(UnsupportedDrmException::class)
    fun getDrmUuid(drmScheme: String?): UUID =
        drmScheme?.let { Util.getDrmUuid(it) } ?: throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
}
