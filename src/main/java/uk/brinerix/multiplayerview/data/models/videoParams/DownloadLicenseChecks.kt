package uk.brinerix.multiplayerview.data.models.videoParams

import android.content.Context
import android.os.Environment
import com.brightcove.player.model.Video
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView

/**
 * What a video's download needs: nothing when it can't be played offline, no licence for clear
 * content, else a rental licence when the downloads expire, a purchase licence when they don't.
 */
fun BrightcovePlayVideoParams.getVideoOfflineLicenseStatus(
    video: Video,
    videoFeatureView: DownloadView?,
    onResult: (VideoParams.OfflineLicenseStatus) -> Unit
) {
    onResult(
        when {
            !video.isOfflinePlaybackAllowed -> VideoParams.OfflineLicenseStatus.NONE
            video.isClearContent -> VideoParams.OfflineLicenseStatus.STREAMING
            maxDownloadPeriod(videoFeatureView) != null -> VideoParams.OfflineLicenseStatus.RENTAL
            else -> VideoParams.OfflineLicenseStatus.DOWNLOAD
        }
    )
}

/**
 * Whether the download's data was stored; no answer (no downloads handler) counts as stored.
 */
fun isSuccessDownloading(result: Boolean?): Boolean = result != false

/**
 * Whether the downloads folder has room for that many bytes; an unknown size (negative) is let
 * through. With no context there is no folder, so no room.
 */
fun Context?.hasEnoughSpaceToDownload(size: Long): Boolean {
    if (this == null) return false
    if (size < 0) return true
    val folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
    return folder.usableSpace >= size
}
