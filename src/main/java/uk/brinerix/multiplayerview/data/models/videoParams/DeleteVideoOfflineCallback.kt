package uk.brinerix.multiplayerview.data.models.videoParams

import com.brightcove.player.edge.OfflineCallback

/**
 * # DeleteVideoOfflineCallback
 *
 * Handles the result of a successful or failed request to delete downloaded video content.
 *
 * The DeleteVideoOfflineCallback is an implementation of the `OfflineCallback<Boolean>` interface
 * for handling the asynchronous result of a video deletion request. It encapsulates the
 * response from the offline catalog, reflecting the success or failure of
 * the deletion process.
 *
 * @param params The `BrightcovePlayVideoParams` that are updated with the result or error
 *               of the video deletion request.
 * @param onResult A callback function that gets invoked with a boolean result. It receives
 *               `true` if the video was successfully deleted, and `false` otherwise.
 */
class DeleteVideoOfflineCallback(
    private val params: BrightcovePlayVideoParams,
    private val onResult: (Boolean) -> Unit
) : OfflineCallback<Boolean> {

    /**
     * Called when the video deletion request is answered.
     *
     * It stores the result as `deleteVideoResult` in the `params` and invokes the `onResult` callback
     * with it.
     *
     * @param result The result of the video deletion request (true if successful, false otherwise).
     */
    override fun onSuccess(result: Boolean) {
        // Storing the result also sets isDownloadDeleted. True marks the item deleted and clears
        // its download status; false leaves it not deleted.
        params.deleteVideoResult = result
        // The stored value and the reported value are the same, so a delete the SDK answers with
        // false reports failure.
        onResult(result)
    }

    /**
     * Called when the video deletion request fails.
     *
     * This method updates the `deleteVideoError` in `params` with the error message
     * and invokes the `onResult` callback with `false`, indicating failure.
     *
     * @param error The error that occurred during the video deletion request, if any.
     */
    override fun onFailure(error: Throwable?) {
        // Update the error information in the parameters and report the failure to the caller.
        params.deleteVideoError = error?.message
        onResult(false)
    }
}
