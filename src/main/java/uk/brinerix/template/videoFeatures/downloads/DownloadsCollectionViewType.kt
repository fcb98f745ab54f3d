package uk.brinerix.template.videoFeatures.downloads

/**
 * What a downloads list shows: the movies and the series downloaded, a series' seasons, or a
 * season's episodes.
 */
enum class DownloadsCollectionViewType {
    ALL_MOVIES_AND_SERIES,
    ALL_SEASONS_FROM_SERIES,
    ALL_EPISODES_FROM_SEASON
}
