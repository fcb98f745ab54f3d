package uk.brinerix.template.extensions

import java.util.concurrent.TimeUnit

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Gets all the contents of the asset containers
 */
fun VideoParams.getAllAssetContainerContents(): List<Contents> {
    // A list already cached for these params is reused. Otherwise it is built from the asset
    // containers, skipping containers whose assetObject is null.
    var assetContainerContents = AssetFinderHelper.assetContainerContentsListFinder.findAsset(this) as List<Contents>? ?: videoData?.assetContainerList
        ?.mapNotNull { it.assetObject as Contents? }

    // With no cached list and no video data, an empty list is used so callers always get a
    // non-null list.
    if(assetContainerContents == null) {
        assetContainerContents = mutableListOf()
    }

    // The result is saved even when empty, so later calls hit the cache instead of rebuilding the
    // list.
    AssetFinderHelper.assetContainerContentsListFinder.saveAsset(this, assetContainerContents)

    return assetContainerContents
}

/**
 * The items of the playlist whose contents the user may download
 */
fun <T : PlaylistItemData> PlaylistData<T>.getUserDownloadsEnabledItems(): List<T> =
    playlistItemDataList.filter { it.contentsData?.isUserDownloadsEnabled() == true }

/**
 * Is playlist
 */
val VideoParams.isPlaylist: Boolean get() = this is PlaylistData<*>

/**
 * Get contents data (the movie, or else the episode)
 */
val VideoParams.contentsData: Contents? get() {
    // hasItem is checked instead of testing the found value for null, so a cached null result is
    // also served without searching again.
    return if(AssetFinderHelper.contentsDataFinder.hasItem(this)) {
        AssetFinderHelper.contentsDataFinder.findAsset(this) as Contents?
    } else {
        val contents = when {
            // A movie takes priority when both a movie and an episode are found.
            isMovie -> movie
            isEpisode -> episode
            else -> null
        }

        AssetFinderHelper.contentsDataFinder.saveAsset(this, contents)

        return contents
    }
}

/**
 * Whether an episode is found
 */
val VideoParams.isEpisode: Boolean get() = episode != null

/**
 * Whether a movie is found
 */
val VideoParams.isMovie: Boolean get() = movie != null

/**
 * Get episode (First found episode)
 */
val VideoParams.episode: Contents?
    get() {
        return if(AssetFinderHelper.episodeFinder.hasItem(this)) {
            AssetFinderHelper.episodeFinder.findAsset(this) as Contents?
        } else {
            // Playlists read their own episode list. Other params search the container contents
            // for the first episode.
            val contents: Contents? = if (this is PlaylistData<*>) {
                this.episodesList.firstOrNull()
            } else {
                getAllAssetContainerContents().firstOrNull { it.isEpisode }
            }

            AssetFinderHelper.episodeFinder.saveAsset(this, contents)

            return contents
        }
    }

/**
 * Get season (First found season)
 */
val VideoParams.season: Contents?
    get() {
        return if(AssetFinderHelper.seasonFinder.hasItem(this)) {
            AssetFinderHelper.seasonFinder.findAsset(this) as Contents?
        } else {
            val contents = when {
                this is PlaylistData<*> -> this.seasonsList.firstOrNull()
                else -> getAllAssetContainerContents().firstOrNull { it.isSeason }
            }

            AssetFinderHelper.seasonFinder.saveAsset(this, contents)

            return contents
        }
    }

/**
 * Get series (First found series)
 */
val VideoParams.series: Contents?
    get() {
        return if(AssetFinderHelper.seriesFinder.hasItem(this)) {
            AssetFinderHelper.seriesFinder.findAsset(this) as Contents?
        } else {
            val contents: Contents? = if (this is PlaylistData<*>) {
                this.seriesList.firstOrNull()
            } else {
                getAllAssetContainerContents().firstOrNull { it.isSeries }
            }

            AssetFinderHelper.seriesFinder.saveAsset(this, contents)
            return contents
        }
    }

/**
 * Get movie (First found movie)
 */
val VideoParams.movie: Contents?
    get() {
        return if(AssetFinderHelper.movieFinder.hasItem(this)) {
            AssetFinderHelper.movieFinder.findAsset(this) as Contents?
        } else {
            val contents: Contents? = if(this is PlaylistData<*>) {
                this.moviesList.firstOrNull()
            } else {
                getAllAssetContainerContents().firstOrNull { it.isMovie }
            }

            AssetFinderHelper.movieFinder.saveAsset(this, contents)
            return contents
        }
    }

/**
 * The episodes of the playlist, its groups' included
 */
val PlaylistData<*>.episodesList: List<Contents> get() = allContents.filter { it.isEpisode() }

/**
 * The seasons of the playlist, its groups' included
 */
val PlaylistData<*>.seasonsList: List<Contents> get() = allContents.filter { it.isSeason() }

/**
 * The series of the playlist, its groups' included
 */
val PlaylistData<*>.seriesList: List<Contents> get() = allContents.filter { it.isSeries() }

/**
 * The movies of the playlist, its groups' included
 */
val PlaylistData<*>.moviesList: List<Contents> get() = allContents.filter { it.isMovie() }

private val PlaylistData<*>.allContents: List<Contents>
    get() = fetchAllPlaylistItemsFromAllPlaylists().filterIsInstance<Contents>()

/**
 * Gets the offline bookmark time in milliseconds, or -1 when there is no video data
 */
val VideoParams.offlineBookmarkTime: Long
    get() {
        // Without video data the result is -1, which offlineBookmarkPercentage treats as unknown.
        val assetId = videoData?.assetId?.toInt() ?: return -1L
        // The bookmark is treated as seconds, e.g. 90 becomes 90000 ms.
        return TimeUnit.SECONDS.toMillis(BasePresenter.getInstance().getBookmarkByAssetId(assetId, true))
    }

/**
 * Returns the bookmark percentage, or -1 when it can't be computed
 */
val VideoParams.offlineBookmarkPercentage: Float
    get() {
        // A negative bookmark or a non-positive duration returns -1, which avoids dividing by
        // zero. For example, 30000 over 120000 gives 25.0.
        return if(offlineBookmarkTime < 0 || videoDuration <= 0) {
            -1f
        } else {
            (offlineBookmarkTime / videoDuration.toFloat()) * 100
        }
    }
