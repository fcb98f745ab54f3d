package uk.brinerix.template.analytics

import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData

/**
 * A screen with a player, which hands the player the analytics data that reports its playback.
 */
interface PlayerFirebaseAnalyticsDataView {
    val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData
}
