package uk.brinerix.multiplayerview.utils.extensions

import uk.brinerix.multiplayerview.MultiPlayerView

/**
 * A bookmark can be taken while the player has played some of the content and no ad is on.
 */
fun MultiPlayerView.isBookmarkValid(): Boolean = !isAdRunning && lastKnownPlaybackPosition > 0

/**
 * The position to bookmark, in milliseconds of content: ads left out, except for an offline
 * copy, which has none. With no position (the player is gone), the [savedBookmark].
 */
fun MultiPlayerView.getBookmarkPosition(savedBookmark: Long = 0L, isOfflineMode: Boolean = false): Long {
    val position = if (isOfflineMode) lastKnownPlaybackPosition else playBackPositionExcludingAds
    return if (position > 0) position else savedBookmark
}
