/*
 * Chooses which id to send for an entitlement check, or shows the details directly for a
 * signed-out user. The caller fills slot 0 of the shared episode array before invoking this.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents

internal class CheckEntitlementsOnFinish(private val presenter: DetailsPresenter,
                                         private val assetId: String,
                                         private val accountAssetInfoResponse: AccountAssetInfoResponse,
                                         private val assetResponse: AssetResponse, private val currentEpisode: Array<Contents?>
) : Function0<Unit> {
    override fun invoke() {
        if (presenter.isUserLoggedIn()) {
            var id = assetId
            // A recent episode id above zero wins, so 42 gives "42". Otherwise a series uses the
            // episode in slot 0, and anything else keeps assetId.
            if (accountAssetInfoResponse.recentEpisodeEpisodeId > 0) {
                id = accountAssetInfoResponse.recentEpisodeEpisodeId.toString()
            } else if (assetResponse.dataAsset.isSeries && currentEpisode.isNotEmpty() && currentEpisode[0] != null) {
                id = currentEpisode[0]?.id.toString()
            }

            presenter.checkEntitlements(id)

        } else {
            // Signed out, no request is made. The view gets whatever assetEntitlementResponse the
            // presenter already holds, then the asset details.
            presenter.view?.apply {
                displayLoading(false)
                onCheckEntitlements(presenter.assetEntitlementResponse)
                displayAssetDetails(assetResponse)
            }
        }
    }
}
