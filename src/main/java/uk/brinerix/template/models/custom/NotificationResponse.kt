/*
 * Turns push notifications and deep links into one routing record. The companion factories read
 * the same keys from an Intent's extras and URI query, or from a Firebase message's data map. Both
 * pass their values to a single factory that takes nullable arguments and fills each gap from a
 * shared default instance. The instance methods then parse the action and asset type into enums
 * and the id strings into ints. A tree of isValid checks decides whether the record names a known
 * action and carries the ids that action needs.
 */
package uk.brinerix.template.models.custom

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import uk.brinerix.template.extensions.isPositiveNumber

/**
 * Every field is a mutable string or primitive with a default, so a record can be built from any
 * subset of keys.
 */
data class NotificationResponse(
    var timestamp: Long = System.currentTimeMillis(),
    var assetId: String = DEFAULT_INVALID_ID_STR,
    var action: String = "",
    var assetType: String = "",
    var isLive: Boolean = false,
    var streamId: String = DEFAULT_INVALID_ID_STR,
    var menuId: String = DEFAULT_INVALID_ID_STR,
    var optionId: String = DEFAULT_INVALID_ID_STR,
    var playlistId: String = "",
    var seriesId: String = DEFAULT_INVALID_ID_STR,
    var seasonId: String = DEFAULT_INVALID_ID_STR
) {
    companion object {
        private const val DEFAULT_INVALID_ID = -1001
        /**
         * This is the default for every id field except playlistId. The OrDefault getters never
         * return it; they fall back to -1.
         */
        private const val DEFAULT_INVALID_ID_STR = "-1001"

        /**
         * Extras, query parameters and message data all use these key names. IS_LIVE is camel case
         * and the rest are snake case, so senders must match each spelling exactly.
         */
        const val TIMESTAMP = "timestamp"
        const val ASSET_ID = "asset_id"
        const val STREAM_ID = "stream_id"
        const val IS_LIVE = "isLive"
        const val ACTION = "action"
        const val ASSET_TYPE = "asset_type"
        const val MENU_ID = "menu_id"
        const val OPTION_ID = "option_id"
        const val PLAYLIST_ID = "playlist_id"
        const val SERIES_ID = "series_id"
        const val SEASON_ID = "season_id"

        fun createNotificationResponse(intent: Intent?): NotificationResponse {
            // Bundle.getLong returns 0 for a missing key, so the key is checked first and a missing
            // timestamp stays null, letting the default instance's timestamp apply.
            val timestamp = intent?.extras?.takeIf { it.containsKey(TIMESTAMP) }?.getLong(TIMESTAMP)
            // getString yields null for a missing key, which leaves that field to the default.
            // getBoolean on the next line yields false instead, so isLive is never null whenever
            // extras exist.
            var assetId = intent?.extras?.getString(ASSET_ID)
            var isLive = intent?.extras?.getBoolean(IS_LIVE)
            var action = intent?.extras?.getString(ACTION)
            var assetType = intent?.extras?.getString(ASSET_TYPE)
            var streamId = intent?.extras?.getString(STREAM_ID)
            var menuId = intent?.extras?.getString(MENU_ID)
            var optionId = intent?.extras?.getString(OPTION_ID)
            var playlistId = intent?.extras?.getString(PLAYLIST_ID)
            var seriesId = intent?.extras?.getString(SERIES_ID)
            var seasonId = intent?.extras?.getString(SEASON_ID)


            val data = intent?.data
            // URI query values override extras one key at a time, and a parameter absent from the
            // URI keeps the extras value. isLive from the query goes through toBoolean, so only a
            // case-insensitive "true" gives true; for example, isLive=1 becomes false.
            if (data?.queryParameterNames?.isNotEmpty() == true) {
                assetId = data.getQueryParameter(ASSET_ID) ?: assetId
                isLive = data.getQueryParameter(IS_LIVE)?.toBoolean() ?: isLive
                action = data.getQueryParameter(ACTION) ?: action
                assetType = data.getQueryParameter(ASSET_TYPE) ?: assetType
                streamId = data.getQueryParameter(STREAM_ID) ?: streamId
                menuId = data.getQueryParameter(MENU_ID) ?: menuId
                optionId = data.getQueryParameter(OPTION_ID) ?: optionId
                playlistId = data.getQueryParameter(PLAYLIST_ID) ?: playlistId
                seriesId = data.getQueryParameter(SERIES_ID) ?: seriesId
                seasonId = data.getQueryParameter(SEASON_ID) ?: seasonId
            }

            return createNotificationResponse(
                timestamp = timestamp,
                assetId = assetId,
                action = action,
                assetType = assetType,
                isLive = isLive,
                streamId = streamId,
                menuId = menuId,
                optionId = optionId,
                playlistId = playlistId,
                seriesId = seriesId,
                seasonId = seasonId
            )
        }

        fun createNotificationResponse(remoteMessage: RemoteMessage?): NotificationResponse {
            // Firebase data values are all strings, so timestamp and isLive are parsed here. A
            // missing key gives null and falls back to the default.
            val timestamp = remoteMessage?.data?.get(TIMESTAMP)?.toLong()
            val action = remoteMessage?.data?.get(ACTION)
            val assetType = remoteMessage?.data?.get(ASSET_TYPE)
            val assetId = remoteMessage?.data?.get(ASSET_ID)
            val streamId = remoteMessage?.data?.get(STREAM_ID)
            val menuId = remoteMessage?.data?.get(MENU_ID)
            val optionId = remoteMessage?.data?.get(OPTION_ID)
            val playlistId = remoteMessage?.data?.get(PLAYLIST_ID)
            val seriesId = remoteMessage?.data?.get(SERIES_ID)
            val seasonId = remoteMessage?.data?.get(SEASON_ID)
            val isLive = remoteMessage?.data?.get(IS_LIVE)?.toBoolean()


            return createNotificationResponse(
                timestamp = timestamp,
                assetId = assetId,
                action = action,
                assetType = assetType,
                isLive = isLive,
                streamId = streamId,
                menuId = menuId,
                optionId = optionId,
                playlistId = playlistId,
                seriesId = seriesId,
                seasonId = seasonId
            )
        }

        /**
         * Each null argument is replaced by the matching field of defaultInstance. Callers can
         * therefore pass only the values they have, and the result never holds a null.
         */
        fun createNotificationResponse(
            timestamp: Long? = null,
            assetId: String? = null,
            action: String? = null,
            assetType: String? = null,
            isLive: Boolean? = null,
            streamId: String? = null,
            menuId: String? = null,
            optionId: String? = null,
            playlistId: String? = null,
            seriesId: String? = null,
            seasonId: String? = null
        ) = NotificationResponse(
            timestamp = timestamp ?: defaultInstance.timestamp,
            assetId = assetId ?: defaultInstance.assetId,
            action = action ?: defaultInstance.action,
            assetType = assetType ?: defaultInstance.assetType,
            isLive = isLive ?: defaultInstance.isLive,
            streamId = streamId ?: defaultInstance.streamId,
            menuId = menuId ?: defaultInstance.menuId,
            optionId = optionId ?: defaultInstance.optionId,
            playlistId = playlistId ?: defaultInstance.playlistId,
            seriesId = seriesId ?: defaultInstance.seriesId,
            seasonId = seasonId ?: defaultInstance.seasonId
        )

        /**
         * This instance is built once, on first access, so its timestamp is captured then. Every
         * later response built without a timestamp reuses that same value rather than the current
         * time.
         */
        private val defaultInstance by lazy {
            NotificationResponse()
        }
    }

    /**
     * The explicit Companion call selects the lenient lookup that returns UNKNOWN. Without it, the
     * enum's generated valueOf would be used, which matches constant names and throws on unknown
     * input.
     */
    fun getNotificationAction() = NotificationAction.Companion.valueOf(action)
    fun getNotificationAssetType() = NotificationAssetType.Companion.valueOf(assetType)

    fun isValidAssetId() = assetId.isPositiveNumber()
    /**
     * When the check fails this returns -1 rather than the stored string, so callers get a plain
     * int sentinel. The series, season, playlist and menu getters below follow the same pattern.
     */
    fun getAssetIdOrDefault() = if (isValidAssetId()) assetId.toInt() else -1

    fun isValidSeriesId() = seriesId.isPositiveNumber()
    fun getSeriesIdOrDefault() = if (isValidSeriesId()) seriesId.toInt() else -1

    fun isValidSeasonId() = seasonId.isPositiveNumber()
    fun getSeasonIdOrDefault() = if (isValidSeasonId()) seasonId.toInt() else -1

    fun isValidPlaylistId() = true //TODO: CHange this
    fun getPlaylistIdOrDefault() = if (isValidPlaylistId()) playlistId.toInt() else -1

    fun isValidMenuId() = menuId.isPositiveNumber()
    fun getMenuIdOrDefault() = if (isValidMenuId()) menuId.toInt() else -1

    /**
     * A record is routable if any one of the four action-specific checks passes. Each of those
     * checks first requires its own action, so at most one branch can succeed.
     */
    fun isValidNotification() = isValidShowAssetNotification()
            || isValidPlayAssetNotification()
            || isValidOpenPlaylistNotification()
            || isValidOpenMenuOptionNotification()


    /**
     * This is the shared base for every show check: the action is SHOW_ASSET, the asset id is
     * valid and the type parses to a known value. Each caller then adds its type and any parent
     * ids.
     */
    private fun isValidShowAnyAssetNotification() = getNotificationAction() == NotificationAction.SHOW_ASSET
            && isValidAssetId()
            && getNotificationAssetType() != NotificationAssetType.UNKNOWN

    fun isValidShowMovieNotification() = isValidShowAnyAssetNotification()
            && getNotificationAssetType() == NotificationAssetType.MOVIES

    /**
     * An episode also needs both its season and series ids, while a season needs only the series
     * id (see below). Movies, series and events need no extra ids.
     */
    fun isValidShowEpisodeNotification() = isValidShowAnyAssetNotification()
            && getNotificationAssetType() == NotificationAssetType.EPISODES
            && isValidSeasonId() && isValidSeriesId()

    fun isValidShowSeasonNotification() = isValidShowAnyAssetNotification()
            && getNotificationAssetType() == NotificationAssetType.SEASONS
            && isValidSeriesId()

    fun isValidShowSeriesNotification() = isValidShowAnyAssetNotification()
            && getNotificationAssetType() == NotificationAssetType.SERIES

    fun isValidShowEventNotification() = isValidShowAnyAssetNotification()
            && getNotificationAssetType() == NotificationAssetType.EVENT

    fun isValidShowAssetNotification() = isValidShowMovieNotification()
            || isValidShowEpisodeNotification()
            || isValidShowSeasonNotification()
            || isValidShowSeriesNotification()
            || isValidShowEventNotification()

    /**
     * Besides the action and asset id, this check passes if either the playlist check passes or
     * isLive is true.
     */
    fun isValidPlayAssetNotification() = getNotificationAction() == NotificationAction.PLAY_ASSET
            && isValidAssetId()
            && (isValidPlaylistId() || isLive)


    fun isValidOpenPlaylistNotification() = getNotificationAction() == NotificationAction.OPEN_PLAYLIST
            && isValidPlaylistId()

    fun isValidOpenMenuOptionNotification() = getNotificationAction() == NotificationAction.OPEN_MENU_OPTION
            && isValidMenuId()


    /**
     * This maps either spelling to the plural value; for example, "tvshow" and "series" both give
     * "series". An unrecognised type is returned unchanged instead of as an empty string.
     */
    fun getAssetTypeOrDefault() = if (getNotificationAssetType() != NotificationAssetType.UNKNOWN)
        getNotificationAssetType().value
    else
        assetType

    /**
     * UNKNOWN holds the empty string, so a missing action (stored as "") maps to UNKNOWN through
     * the same find.
     */
    enum class NotificationAction(val value: String) {
        SHOW_ASSET(value = "show_asset"),
        PLAY_ASSET("play_asset"),
        OPEN_MENU_OPTION("open_menu_option"),
        OPEN_PLAYLIST("open_playlist"),
        UNKNOWN("");

        companion object {
            fun valueOf(value: String?): NotificationAction {
                return values().find { it.value == value } ?: UNKNOWN
            }
        }
    }

    /**
     * value is the plural form, and firebaseValue is the singular or alternate form used in
     * message data. SERIES pairs "series" with "tvshow".
     */
    enum class NotificationAssetType(val value: String, val firebaseValue: String) {
        EPISODES("episodes" , "episode"),
        SEASONS("seasons" , "season"),
        SERIES("series" , "tvshow"),
        MOVIES("movies" , "movie"),
        EVENT("events" , "event"),
        UNKNOWN("" , "");

        companion object {
            fun valueOf(value: String?): NotificationAssetType {
                // Either spelling matches, and the first match in declaration order wins. Null and
                // unmatched strings both give UNKNOWN.
                return values().find { it.firebaseValue == value || it.value == value } ?: UNKNOWN
            }
        }
    }
}
