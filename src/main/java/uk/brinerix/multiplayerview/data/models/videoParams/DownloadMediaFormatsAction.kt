package uk.brinerix.multiplayerview.data.models.videoParams

import com.brightcove.player.model.Video

import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView

/**
 * # DownloadMediaFormatsAction
 *
 * Handles the download of media formats for video content using the Brightcove Player SDK.
 *
 * This class is responsible for fetching available media formats for a given video and
 * initiating the download process. It leverages the `offlineCatalog` from the provided
 * `BrightcovePlayVideoParams` to retrieve and download media formats.
 *
 * The `DownloadMediaFormatsAction` class is instantiated with the necessary parameters to
 * perform the download operation and callback to handle the result of the operation.
 *
 * @param params The `BrightcovePlayVideoParams` containing parameters for the video.
 * @param video The video whose media formats are downloaded.
 * @param view The `DownloadView` where the download status UI updates will be handled.
 * @param onResult A callback function to handle the result of the download operation.
 *                 It takes a boolean indicating success or failure.
 */
class DownloadMediaFormatsAction(
    private val params: BrightcovePlayVideoParams,
    private val video: Video,
    private val view: DownloadView,
    private val onResult: (onResult: Boolean) -> Unit
) : () -> Unit {

    /**
     * Initiates the process to download media formats for the video.
     *
     * This method triggers the `getMediaFormatTracksAvailable` method from the `offlineCatalog`,
     * and once available, it will handle the download using `MediaFormatsHandler`.
     */
    override fun invoke() {
        // Start the process to get available media format tracks for download
        params.offlineCatalog?.getMediaFormatTracksAvailable(
            video,
            MediaFormatsHandler(
                params, video, view, onResult // Pass the necessary parameters to handle the download result
            )
        )
    }
}
