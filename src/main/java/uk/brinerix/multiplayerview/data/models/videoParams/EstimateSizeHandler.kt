package uk.brinerix.multiplayerview.data.models.videoParams

import com.brightcove.player.offline.MediaDownloadable

/**
 * Keeps the video's estimated download size after its download status was read, which ends
 * that request successfully.
 */
class EstimateSizeHandler(
    private val params: BrightcovePlayVideoParams,
    private val onResult: (Boolean) -> Unit
) : MediaDownloadable.VideoSizeListener {

    override fun onVideoSizeEstimated(size: Long) {
        params.videoSizeResult = size
        onResult(true)
    }
}
