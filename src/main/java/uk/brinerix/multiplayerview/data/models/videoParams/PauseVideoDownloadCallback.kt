package uk.brinerix.multiplayerview.data.models.videoParams

import com.brightcove.player.edge.OfflineCallback

/**
 * # PauseVideoDownloadCallback
 *
 * Handles the result of a video pause request for a video offline download.
 *
 * This class implements the `OfflineCallback<Int>` interface, managing success and failure
 * of pause requests for videos. It uses a `BrightcovePlayVideoParams` object to update video status.
 *
 * @param params Parameters of the video being paused.
 * @param onResult Callback with a boolean result (root up method result).
 */
class PauseVideoDownloadCallback(
    private val params: BrightcovePlayVideoParams,
    private val onResult: (onResult: Boolean) -> Unit,
) : OfflineCallback<Int> {

    /**
     * Called on successful pause of video.
     *
     * Updates params with paused status and invokes callback with true.
     *
     * @param result Updated or inserted status of the paused video.
     */
    override fun onSuccess(result: Int) {
        // Updating parameters with the pause result.
        params.pauseVideoDownloadResult = result
        // Any returned code counts as success. The code itself is only kept in
        // pauseVideoDownloadResult for later reads.
        onResult(true)
    }

    /**
     * Called on failure to pause video.
     *
     * Updates params with error info and invokes callback with false.
     *
     * @param error Error during pause operation.
     */
    override fun onFailure(error: Throwable?) {
        // Update the error information in the parameters and report the failure to the caller.
        params.pauseVideoDownloadError = error?.message
        onResult(false)
    }
}
