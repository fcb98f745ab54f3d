package se.melravel.tvepg.epgUtils

import android.content.Context
import android.content.SharedPreferences

/**
 * The guide's stored values: the channel last opened in the full-screen player, which the guide
 * brings back into view when it resumes.
 */
class SharedPref private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getLastChannelIDFromFullScreenPlayer(): Long? {
        return if (preferences.contains(KEY_LAST_CHANNEL_ID)) preferences.getLong(KEY_LAST_CHANNEL_ID, 0L) else null
    }

    /**
     * Null forgets the channel.
     */
    fun setLastChannelIDFromFullScreenPlayer(channelId: Long?) {
        preferences.edit().apply {
            if (channelId == null) remove(KEY_LAST_CHANNEL_ID) else putLong(KEY_LAST_CHANNEL_ID, channelId)
        }.apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "tvepg"
        private const val KEY_LAST_CHANNEL_ID = "last_channel_id_from_full_screen_player"

        @JvmStatic
        fun getInstance(context: Context): SharedPref = SharedPref(context)
    }
}
