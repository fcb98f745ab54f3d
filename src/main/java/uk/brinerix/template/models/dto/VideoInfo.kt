package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel
import uk.brinerix.multiplayerview.data.models.AssetContainer
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams

/**
 * A stream of an asset: its id, type ("stream", "trailer", "live") and url.
 */
@Parcel
class VideoInfo {
    @SerializedName("id")
    var id: String = ""

    @SerializedName("type")
    var type: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("ad_config_id")
    var adConfigId: String? = null

    val isTrailer: Boolean
        get() = "trailer".equals(type, true)

    /**
     * Plays this stream of the asset from seekTime, with the assets it belongs to (the asset and
     * the given containers) kept for the player's downloads.
     */
    fun createPlayVideoParams(
        seekTime: Long,
        contents: Contents?,
        assetContainerList: List<AssetContainer>? = null
    ): PlayVideoParams {
        val containers = (assetContainerList ?: emptyList()).toMutableList()
        if (contents != null && containers.none { (it.assetObject as? Contents)?.id == contents.id }) {
            containers.add(AssetContainer.createAssetContainer(contents))
        }
        return PlayVideoParams.createPlayVideoParams(
            VideoData.createVideoData(
                assetName = contents?.name,
                assetId = contents?.id?.toString(),
                videoId = id.toLongOrNull()?.toString(),
                playlistId = contents?.playlistId,
                videoStreamURL = url,
                adConfigId = adConfigId,
                seekTime = seekTime,
                assetContainerList = containers
            )
        )
    }

    companion object {
        /**
         * Java callers' form: a missing stream still gives params for the asset, without a url.
         */
        @JvmStatic
        fun createPlayVideoParams(videoInfo: VideoInfo?, seekTime: Long, contents: Contents?): PlayVideoParams =
            (videoInfo ?: VideoInfo()).createPlayVideoParams(seekTime, contents, null)
    }
}
