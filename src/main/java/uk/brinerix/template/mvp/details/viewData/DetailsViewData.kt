package uk.brinerix.template.mvp.details.viewData

import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.details.viewmodels.DetailsViewModel

/**
 * View data holding the asset and episode state of the details screen.
 */
data class DetailsViewData(
    var id: Long = DEFAULT_ID,
    var assetResponse: AssetResponse? = null,
    var episode: Contents? = null,
    var assetEntitlementResponse: AssetEntitlementResponse? = null,
    var accountAssetInfoResponse: AccountAssetInfoResponse? = null,
    var accountEpisodesInfoResponse: AccountEpisodesInfoResponse? = null
) {
    companion object {
        const val ID = "id"
        const val ASSET_RESPONSE = "asset_response"
        const val EPISODE = "episode"
        const val ASSET_ENTITLEMENT_RESPONSE = "asset_entitlement_response"
        const val ACCOUNT_ASSET_INFO_RESPONSE = "account_asset_info_response"
        const val ACCOUNT_EPISODES_INFO_RESPONSE = "account_episodes_info_response"

        const val DEFAULT_ID = 1L

        fun createViewDetailsData(
            id: Long = DEFAULT_ID,
            assetResponse: AssetResponse? = null,
            episode: Contents? = null,
            assetEntitlementResponse: AssetEntitlementResponse? = null,
            accountAssetInfoResponse: AccountAssetInfoResponse? = null,
            accountEpisodesInfoResponse: AccountEpisodesInfoResponse? = null,
        ) =
            DetailsViewData(
                id,
                assetResponse,
                episode,
                assetEntitlementResponse,
                accountAssetInfoResponse,
                accountEpisodesInfoResponse
            )

        /**
         * isDataValid compares against this shared instance, so it must keep its defaults; calling
         * updateViewData on it would change what counts as invalid.
         */
        val detailsViewDataDefaultInstance: DetailsViewData by lazy {
            DetailsViewData()
        }
    }

    /**
     * Function to update [DetailsViewData]
     *
     * @param detailsViewModel [DetailsViewModel] instance that stores the updated view data, can be null
     * @param id [Long] id
     * @param assetResponse [AssetResponse] can be null represents current asset details
     * @param episode [Contents] can be null represents current episode
     * @param assetEntitlementResponse [AssetEntitlementResponse] can be null
     * represents entitlement of the asset
     * @param accountAssetInfoResponse [AccountAssetInfoResponse] can be null
     * represents account info of the asset
     * @param accountEpisodesInfoResponse [AccountEpisodesInfoResponse] can be null
     * represents account info of the episodes
     */
    fun updateViewData(
        detailsViewModel: DetailsViewModel? = null,
        id: Long = this.id,
        assetResponse: AssetResponse? = this.assetResponse,
        episode: Contents? = this.episode,
        assetEntitlementResponse: AssetEntitlementResponse? = this.assetEntitlementResponse,
        accountAssetInfoResponse: AccountAssetInfoResponse? = this.accountAssetInfoResponse,
        accountEpisodesInfoResponse: AccountEpisodesInfoResponse? = this.accountEpisodesInfoResponse
    ) {
        // Each parameter defaults to the current value, so omitted fields are kept, but an
        // explicit null clears one.
        this.id = id
        this.assetResponse = assetResponse
        this.episode = episode
        this.assetEntitlementResponse = assetEntitlementResponse
        this.accountAssetInfoResponse = accountAssetInfoResponse
        this.accountEpisodesInfoResponse = accountEpisodesInfoResponse
        // Runs after every field is assigned, so the view model never receives a half-updated
        // instance.
        detailsViewModel?.storeViewData(this)
    }

    /**
     * Validation if [DetailsViewData] instance is valid or not
     *
     * @return [Boolean] true valid or not if false
     */
    fun isDataValid(): Boolean {
        // Data-class equality compares all six properties, so an instance with id 1 and every
        // response null counts as invalid, while setting any one field or a different id makes it
        // valid.
        return this != detailsViewDataDefaultInstance
    }

    /**
     *  Helper fun checks if current instance of [DetailsViewData]
     *  is same as [other] [DetailsViewData]
     *
     *  @param other [DetailsViewData] checks both instances
     *  they represent same entities or its updated
     */
    fun isSameViewData(other: DetailsViewData?): Boolean {
        // Only the asset id and episode id are compared, so entitlement and account info are
        // ignored. A null other matches an instance whose asset and episode ids are both null.
        return assetResponse?.dataAsset?.id == other?.assetResponse?.dataAsset?.id
                && episode?.id == other?.episode?.id
    }
}
