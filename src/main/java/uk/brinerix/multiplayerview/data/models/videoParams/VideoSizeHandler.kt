package uk.brinerix.multiplayerview.data.models.videoParams

import com.brightcove.player.offline.MediaDownloadable

/**
 * Keeps the video's estimated download size; the request succeeds when the size is known.
 */
class VideoSizeHandler(
    private val params: BrightcovePlayVideoParams,
    private val onResult: (Boolean) -> Unit
) : MediaDownloadable.VideoSizeListener {

    override fun onVideoSizeEstimated(size: Long) {
        params.videoSizeResult = size
        onResult(size >= 0)
    }
}
