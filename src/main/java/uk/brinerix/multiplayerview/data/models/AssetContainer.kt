package uk.brinerix.multiplayerview.data.models

import com.google.gson.Gson

/**
 * Any object of the app kept as JSON with its class name, so that a stored video keeps the assets
 * it was played from (rebuilt by [assetObject]).
 */
data class AssetContainer(
    val className: String,
    val assetString: String
) {
    /**
     * The object rebuilt from its JSON; null when its class is gone.
     */
    val assetObject: Any?
        get() = try {
            gson.fromJson(assetString, Class.forName(className))
        } catch (e: ClassNotFoundException) {
            null
        }

    companion object {
        private val gson by lazy { Gson() }

        fun createAssetContainer(asset: Any): AssetContainer =
            AssetContainer(asset.javaClass.name, gson.toJson(asset))
    }
}
