package uk.brinerix.multiplayerview.data.models.videoParams

import android.os.Bundle
import com.brightcove.player.model.Video
import com.brightcove.player.offline.MediaDownloadable
import java.util.Date
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView

/**
 * Downloads the video in the media formats that its offline catalog offers: the download's
 * licence time is set and stored with its data, then the download is requested.
 */
class MediaFormatsHandler(
    private val params: BrightcovePlayVideoParams,
    private val video: Video,
    private val view: DownloadView,
    private val onResult: (onResult: Boolean) -> Unit
) : MediaDownloadable.MediaFormatListener {

    override fun onResult(mediaDownloadable: MediaDownloadable, mediaFormats: Bundle) {
        params.licenseTimestamp = Date()
        if (view.saveDownloadDataOnLocalStorage(params) { mediaDownloadable.downloadVideo(video, mediaFormats); onResult(true) } == null) {
            mediaDownloadable.downloadVideo(video, mediaFormats)
            onResult(true)
        }
    }
}
