package se.melravel.tvepg.epgUtils

/**
 * The guide's settings: the language and labels the app hands to EPGManager.init, and the sizes
 * of the grid.
 */
object Constants {
    @JvmField var LANG: String = "en"

    @JvmField var YESTERDAY: String = "Yesterday"
    @JvmField var TODAY: String = "Today"
    @JvmField var TOMORROW: String = "Tomorrow"
    @JvmField var ALL_CHANNELS: String = "All channels"
    @JvmField var ADD_REMINDER: String = "Add reminder"
    @JvmField var REMOVE_REMINDER: String = "Remove reminder"
    @JvmField var BELL: String = "{fa-bell}"
    @JvmField var BELL_SLASH: String = "{fa-bell-slash}"
    @JvmField var WATCH_BUTTON_LABEL: String = "Watch"
    @JvmField var INFO_LABEL: String = "Info"
    @JvmField var ON_NOW: String = "On now"
    @JvmField var FAVOURITES: String = "Favourites"
    @JvmField var FAVOURITES_EMTPY: String = "{fa-heart-o}"
    @JvmField var FAVOURITES_FULL: String = "{fa-heart}"

    /** The day tabs' date, for days other than yesterday, today and tomorrow. */
    const val EPG_DAYS_DATE_FORMAT = "EEE d MMM"

    /** The days the tabs offer: this many before today, and this many after. */
    const val EPG_DAYS_BEFORE = 1
    const val EPG_DAYS_AFTER = 6

    /** The grid: hours on screen, the length of a time slot in hours, and channels on screen. */
    const val EPG_NUM_HOURS = 2f
    const val EPG_TIME_SLOT_DURATION = 0.5f
    const val EPG_NUM_CHANNELS = 5
}
