package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

/**
 * Response class for account asset information.
 */

@Parcel
data class AccountAssetInfoResponse(
    @SerializedName("data")
    var data: Data? = null
) {
    /**
     * -1 means no recent episode is recorded, or no data at all.
     */
    val recentEpisodeSeasonId: Int
        get() = data?.recentEpisode?.seasonId ?: -1

    val recentEpisodeEpisodeId: Int
        get() = data?.recentEpisode?.episodeId ?: -1

    /**
     * Null or non-episode content leaves data untouched. When data itself is null, the update is
     * dropped.
     */
    fun updateEpisode(episode: Contents?) {
        if (episode != null && episode.isEpisode()) {
            // seasonId is held as a string on Contents
            if (data?.recentEpisode != null) {
                data?.recentEpisode?.seasonId = Integer.valueOf(episode.seasonId)
                data?.recentEpisode?.episodeId = episode.id
            } else {
                data?.recentEpisode = RecentEpisode(Integer.valueOf(episode.seasonId), episode.id)
            }
        }
    }

    /**
     * The account's state of the asset: its last watched episode and whether it may download it.
     */
    @Parcel
    data class Data(
        @SerializedName("recent_episode")
        var recentEpisode: RecentEpisode? = null,
        @SerializedName("is_download_enabled")
        var isDownloadEnabled: Boolean? = null
    )

    @Parcel
    data class RecentEpisode(
        @SerializedName("season_id")
        var seasonId: Int = -1,
        @SerializedName("episode_id")
        var episodeId: Int = -1
    )
}
