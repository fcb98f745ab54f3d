package uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer

import android.app.Activity
import android.app.AlertDialog
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import uk.brinerix.multiplayerview.settings.VideoSettings

/**
 * The tracks of one of the player's renderers (audio, video or text) as options, and the choice
 * of one of them on the track selector.
 */
class TrackSelectionHelper(private val trackSelector: DefaultTrackSelector?) {

    /**
     * The renderer's tracks, with, when [withAutoOption], first the player's own choice.
     */
    @JvmOverloads
    fun getOptionsForIndex(
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo?,
        rendererIndex: Int,
        withAutoOption: Boolean = true
    ): ArrayList<VideoSettings> {
        val options = ArrayList<VideoSettings>()
        if (mappedTrackInfo == null || rendererIndex < 0 || rendererIndex >= mappedTrackInfo.rendererCount) {
            return options
        }
        if (withAutoOption) {
            options.add(VideoSettings(id = AUTO_ID, isAuto = true))
        }
        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
        for (groupIndex in 0 until trackGroups.length) {
            val group = trackGroups[groupIndex]
            for (trackIndex in 0 until group.length) {
                val format = group.getFormat(trackIndex)
                options.add(
                    VideoSettings(
                        id = format.id ?: "$groupIndex:$trackIndex",
                        language = format.language,
                        width = format.width,
                        height = format.height,
                        bitrate = format.bitrate,
                        groupIndex = groupIndex,
                        trackIndex = trackIndex
                    )
                )
            }
        }
        return options
    }

    /** Lets the user choose one of the renderer's options. */
    fun showSelectionDialog(
        activity: Activity,
        title: String,
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo?,
        rendererIndex: Int
    ) {
        val options = getOptionsForIndex(mappedTrackInfo, rendererIndex)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(options.map { it.language ?: it.id ?: "" }.toTypedArray()) { _, which ->
                selectVideoOption(activity, mappedTrackInfo, rendererIndex, options[which])
            }
            .show()
    }

    /**
     * Plays the option on the renderer: its track, none for the disabled option, and the
     * player's own choice for the auto option (or none given).
     */
    fun selectVideoOption(
        activity: Activity?,
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo?,
        rendererIndex: Int,
        videoSettings: VideoSettings?
    ) {
        val selector = trackSelector ?: return
        if (mappedTrackInfo == null || rendererIndex < 0 || rendererIndex >= mappedTrackInfo.rendererCount) return
        val parameters = selector.buildUponParameters()
            .clearSelectionOverrides(rendererIndex)
            .setRendererDisabled(rendererIndex, videoSettings?.isDisable == true)
        if (videoSettings != null && !videoSettings.isAuto && !videoSettings.isDisable && videoSettings.groupIndex >= 0) {
            parameters.setSelectionOverride(
                rendererIndex,
                mappedTrackInfo.getTrackGroups(rendererIndex),
                DefaultTrackSelector.SelectionOverride(videoSettings.groupIndex, videoSettings.trackIndex)
            )
        }
        selector.setParameters(parameters)
    }

    companion object {
        const val AUTO_ID = "auto"
    }
}
