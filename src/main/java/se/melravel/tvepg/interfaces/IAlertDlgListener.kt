package se.melravel.tvepg.interfaces

/**
 * Hears the programme details dialog: true for Watch, false for Reminder.
 */
interface IAlertDlgListener {
    fun onAlertFinished(isWatch: Boolean)
}
