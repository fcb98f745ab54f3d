package uk.brinerix.template.analytics.player

import uk.brinerix.multiplayerview.analytics.AnalyticsPlayerEvents

/**
 * Reports the playback events of a player (play, resume, pause, stop) to the app's analytics.
 */
interface PlayerFirebaseAnalyticsData : AnalyticsPlayerEvents
