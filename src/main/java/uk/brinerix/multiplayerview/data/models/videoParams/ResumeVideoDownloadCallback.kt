package uk.brinerix.multiplayerview.data.models.videoParams

import com.brightcove.player.edge.OfflineCallback

import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView

/**
 * Handles the outcome of requests to resume video downloads.
 *
 * This class implements [OfflineCallback] and processes the results of resume download operations.
 * Upon successful resumption of a download, it updates the status of the video and triggers persistence
 * of the updated state in local storage via the associated [DownloadView].
 * In the event of failure, it updates the state to reflect the failed resumption attempt and
 * notifies the [DownloadView] of the error.
 *
 * @param params Video download parameters and state that this callback will update based on the operation's outcome.
 * @param videoFeatureView Interface to update the UI and local storage in response to download state changes.
 * @param onResult Callback function to return the operation result, notifying the caller of success or failure.
 */
class ResumeVideoDownloadCallback(
    private val params: BrightcovePlayVideoParams,
    private val videoFeatureView: DownloadView,
    private val onResult: (onResult: Boolean) -> Unit
) : OfflineCallback<Int> {

    /**
     * Clears the in-flight guard and the error state before saving the record.
     * ResumeSuccessHandler receives onResult and is called when the save finishes.
     */
    override fun onSuccess(result: Int) {
        params.isWaitingToDownload = false
        params.resumeVideoDownloadResult = result

        params.updateDownloadErrorState(false)

        videoFeatureView.saveDownloadDataOnLocalStorage(
            params,
            ResumeSuccessHandler(onResult)
        )
    }

    /**
     * Clears the in-flight guard and sets the error flag with the default "download failed"
     * message before notifying the view. ResumeFailureHandler receives onResult.
     */
    override fun onFailure(error: Throwable?) {
        params.isWaitingToDownload = false
        params.resumeVideoDownloadError = error?.message
        params.videoError = null
        params.updateDownloadErrorState(true)

        videoFeatureView.notifyDownloadError(params, ResumeFailureHandler(onResult))
    }
}
