/*
 * Holds app-wide caches of content, one per kind of asset, keyed by the playlist item id of the
 * video parameters. Only PlaylistItemData parameters are stored or found; any other kind is
 * ignored on save, reports no item and finds null. clearAssetFinders empties all six caches
 * together.
 */
package uk.brinerix.template.extensions

import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.template.models.dto.Contents

object AssetFinderHelper {

	val assetContainerContentsListFinder = AssetFinder<List<Contents>>()
	val contentsDataFinder = AssetFinder<Contents?>()
	val episodeFinder = AssetFinder<Contents?>()
	val seasonFinder = AssetFinder<Contents?>()
	val seriesFinder = AssetFinder<Contents?>()
	val movieFinder = AssetFinder<Contents?>()

	class AssetFinder <T> {
		// Insertion-ordered; saving under an existing id replaces its entry.
		private val assetMap = LinkedHashMap<String, T>()

		fun clearAssetMap() = assetMap.clear()

		//Main Assets
		fun hasItem(videoParams: VideoParams): Boolean {
			return if (videoParams is PlaylistItemData) {
				assetMap.containsKey(videoParams.getPlaylistItemId())
			} else {
				false
			}
		}

		// hasItem can be true while this returns null, when null was saved for a nullable T.
		fun findAsset(videoParams: VideoParams): T? = if (videoParams is PlaylistItemData) {
			assetMap[videoParams.getPlaylistItemId()]
		} else {
			null
		}

		fun saveAsset(videoParams: VideoParams, contents: T) {
			if (videoParams is PlaylistItemData) {
				assetMap[videoParams.getPlaylistItemId()] = contents
			}
		}
	}

	fun clearAssetFinders() {
		assetContainerContentsListFinder.clearAssetMap()
		contentsDataFinder.clearAssetMap()
		episodeFinder.clearAssetMap()
		seasonFinder.clearAssetMap()
		seriesFinder.clearAssetMap()
		movieFinder.clearAssetMap()
	}

}
