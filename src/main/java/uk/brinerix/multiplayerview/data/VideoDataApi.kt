package uk.brinerix.multiplayerview.data

import uk.brinerix.multiplayerview.data.models.VideoData

/**
 * Abstraction layer used to obtain video data
 *
 */
interface VideoDataApi {
    /**
     * Gets the updated video data for the given [videoData] from the API.
     */
    suspend fun fetchVideoDataFromApi(videoData: VideoData): VideoData?
}
