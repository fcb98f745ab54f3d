package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import com.brightcove.player.model.Video
import uk.brinerix.multiplayerview.data.models.videoParams.BrightcovePlayVideoParams

/**
 * Ends a cast's video lookup: the video found is handed to [onVideo]; nothing is cast when none
 * was found.
 */
class CastVideoCallback(
    private val videoParams: BrightcovePlayVideoParams,
    private val onVideo: (Video) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(found: Boolean) {
        val video = videoParams.video
        if (found && video != null) {
            onVideo(video)
        }
    }
}
