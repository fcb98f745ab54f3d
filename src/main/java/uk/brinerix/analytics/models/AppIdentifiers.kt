package uk.brinerix.analytics.models

/**
 * Where playback was started from ([source]) and the app or player it leads to ([destination]),
 * handed to the player's analytics.
 */
data class AppIdentifiers(val source: Source, val destination: String) {
    enum class Source(val value: String) {
        VOD_PLAYER("vod_player"),
        TRAILER("trailer"),
        AUTO_PLAY("auto_play"),
        LIVE_EVENT("live_event"),
        LIVE_PLAYER("live_player"),
        EPG_PREVIEW("epg_preview"),
        LIVE_TV_PREVIEW("live_tv_preview")
    }
}
