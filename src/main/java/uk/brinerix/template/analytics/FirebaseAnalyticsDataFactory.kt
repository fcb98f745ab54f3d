/*
 * Picks the analytics data object for a player screen. With no player view, it returns a Base
 * subclass whose sendVideoAnalytics does nothing, built on a new MultiPlayerView from the
 * application context. Otherwise, it returns the VOD or LIVE implementation for playerType.
 * getCurrentContent is passed through unchanged in every case, and the supplied view is used only
 * when it is not null.
 */
package uk.brinerix.template.analytics

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.App
import uk.brinerix.template.analytics.player.BaseAnalyticsPlayerFirebaseAnalyticsData
import uk.brinerix.template.analytics.player.LiveAnalyticsPlayerFirebaseAnalyticsData
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.analytics.player.VodAnalyticsPlayerFirebaseAnalyticsData
import uk.brinerix.template.models.dto.Contents

object FirebaseAnalyticsDataFactory {

    enum class PlayerType {
        VOD, LIVE
    }

    fun createPlayerFirebaseAnalyticsData(
        playerType: PlayerType,
        getCurrentContent: () -> Contents?,
        playerView: MultiPlayerView?
    ): PlayerFirebaseAnalyticsData {
        // A null playerView overrides playerType, so a LIVE request without a view still gets the
        // do-nothing object.
        return  if (playerView == null)    {
            object: BaseAnalyticsPlayerFirebaseAnalyticsData(
                MultiPlayerView(App.getInstance().applicationContext),
                getCurrentContent
            ) {
                override fun sendVideoAnalytics(key: String, currentContent: Contents?) {
                    // no analytics are sent without a player view
                }
            }
        } else  {
            when (playerType) {
                PlayerType.VOD -> {
                    VodAnalyticsPlayerFirebaseAnalyticsData(
                        playerView,
                        getCurrentContent
                    )
                }
                PlayerType.LIVE -> {
                    LiveAnalyticsPlayerFirebaseAnalyticsData(
                        playerView,
                        getCurrentContent
                    )
                }
            }
        }
    }
}
