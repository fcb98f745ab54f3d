/*
 * Holds a page of per-episode account info and answers entitlement and download checks: series
 * checks pass when any entry's flag is true, while episode checks find the entry whose asset id,
 * as a string, equals the episode's id and give false if none matches.
 */
package uk.brinerix.template.models.dto

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

/**
 * Model for Episode Info. Response contains a list of {@link AccountEpisodeInfo}s.
 */

@Parcel
data class AccountEpisodesInfoResponse(
    @SerializedName("data")
    var data: List<AccountEpisodeInfo>? = null,
    @SerializedName("pagination")
    var pagination: Pagination? = null
) {

    fun isSeriesDownloadEnabled(): Boolean {
        // A null or empty list gives false, and a null flag counts as false.
        return data?.firstOrNull { it.isDownloadEnabled == true } != null
    }

    fun isEpisodeDownloadEnabled(episodeContent: Contents?): Boolean {
        val episodeInfo = findAccountEpisodeInfo(episodeContent)
        return episodeInfo?.isDownloadEnabled ?: false
    }

    fun isSeriesEntitled(): Boolean {
        return data?.firstOrNull { it.isEntitled == true } != null
    }

    fun isEpisodeEntitled(episodeContent: Contents?): Boolean {
        val episodeInfo = findAccountEpisodeInfo(episodeContent)
        return episodeInfo?.isEntitled ?: false
    }

    fun findAccountEpisodeInfo(episodeContent: Contents?): AccountEpisodeInfo? {
        if (episodeContent != null && episodeContent.isEpisode()) {
            // Content that is not an episode never matches.
            return findAccountEpisodeInfo(episodeContent.id.toString())
        }
        return null
    }

    fun findAccountEpisodeInfo(assetId: String?): AccountEpisodeInfo? {
        return data?.find { it.assetId.toString() == assetId }
    }

}
