package uk.brinerix.multiplayerview.utils

import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.offline.ExternalFileCreator
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings

/**
 * The player SDK's offline catalog of a video cloud account: the account's downloads, in the
 * folder that the file creator gives.
 */
class OfflineCatalogContainer private constructor(
    val accountData: BrightcoveAccountData,
    accountId: String,
    fileCreator: ExternalFileCreator
) : OfflineCatalog(MultiPlayerViewSettings.app.context, accountId, fileCreator) {

    /** Whether this catalog is the one of that account. */
    fun isSameAccountData(accountData: BrightcoveAccountData?): Boolean = this.accountData.isSameData(accountData)

    companion object {
        /**
         * The offline catalog of the account; a video with no account (a stream url) keeps its
         * downloads in that of no account. Throws InvalidDownloadPathException when there is no
         * downloads folder.
         */
        fun createCatalogContainer(
            eventEmitter: EventEmitter,
            accountData: BrightcoveAccountData?,
            fileCreator: ExternalFileCreator
        ): OfflineCatalogContainer? {
            return OfflineCatalogContainer(accountData ?: BrightcoveAccountData(), accountData?.accountId.orEmpty(), fileCreator)
        }
    }
}
