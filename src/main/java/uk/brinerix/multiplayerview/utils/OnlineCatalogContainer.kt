package uk.brinerix.multiplayerview.utils

import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.network.HttpRequestConfig
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

/**
 * The player SDK's catalog of a video cloud account, which finds the account's videos by id.
 */
class OnlineCatalogContainer private constructor(
    val accountData: BrightcoveAccountData,
    accountId: String
) : Catalog(accountId, accountData.policyKey) {

    /** Whether this catalog is the one of that account. */
    fun isSameAccountData(accountData: BrightcoveAccountData?): Boolean = this.accountData.isSameData(accountData)

    /** Finds the video for the view that shows it. */
    fun findVideoByID(videoFeatureView: VideoFeatureView?, videoId: String, listener: VideoListener) =
        findVideoByID(videoId, listener)

    /** Finds the video, with the request's query parameters (its ad configuration). */
    fun findVideoByID(
        videoFeatureView: VideoFeatureView?,
        videoId: String,
        httpRequestConfig: HttpRequestConfig,
        listener: VideoListener
    ) = findVideoByID(videoId, httpRequestConfig, listener)

    companion object {
        /**
         * The catalog of the account; null when there is no account id.
         */
        fun createCatalogContainer(
            eventEmitter: EventEmitter,
            accountData: BrightcoveAccountData?
        ): OnlineCatalogContainer? {
            val accountId = accountData?.accountId?.takeIf { it.isNotEmpty() } ?: return null
            return OnlineCatalogContainer(accountData, accountId)
        }
    }
}
