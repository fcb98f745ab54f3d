/*
 * Turns live TV schedule entries, timed in epoch seconds, into display values (a clock-time range,
 * percent elapsed and length in minutes). It picks the programme airing now, and the one listed
 * after it, by comparing against the current time. It also reads query values from URL strings and
 * sets an on-now or on-next label through a data-binding adapter.
 */
package uk.brinerix.template.mvp.livetv

import android.content.Context
import android.text.format.DateFormat
import android.widget.TextView

import androidx.databinding.BindingAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import se.melravel.tvepg.epgUtils.Constants

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.base.BasePresenter

object LiveTvUtils {
    /**
     * Shared by every caller of this object, and any of them can overwrite it.
     */
    @JvmStatic
    var selectedChannelPosition = 0

    /**
     * Read once, when the object is initialised.
     */
    private val timeZone = TimeZone.getDefault()

    private fun getTimeFormated(time: Long): String {
        return getDeviceTimeFormat().format(Date(time))

    }
    /**
     * The pattern follows the device's 12- or 24-hour setting and is rebuilt with the
     * Constants.LANG locale on every call.
     */
    private fun getDeviceTimeFormat(): SimpleDateFormat {
        val sdfClock =
            (DateFormat.getTimeFormat(App.instance.applicationContext) as? SimpleDateFormat)
        return SimpleDateFormat(sdfClock?.toPattern(), Locale(Constants.LANG))
    }


    // Schedule times are in seconds
    @JvmStatic
    fun getTimeInfo(schedule: Scheduling?): String {
        val endTime = schedule?.endTime ?: -1
        val startTime = schedule?.startTime ?: -1

        // Both times must be positive, or the result is an empty string. Seconds are multiplied by
        // 1000 because the formatter takes milliseconds.
        return if (endTime > 0 && startTime > 0)
            "${getTimeFormated(startTime*1000)} - ${getTimeFormated(endTime*1000)}"
        else ""
    }

    @JvmStatic
    fun getProgress(schedule: Scheduling?): Int {
        val endTime = schedule?.endTime ?: -1
        val startTime = schedule?.startTime ?: -1
        val totalDur = endTime - startTime
        val elapsedDur = Calendar.getInstance(timeZone).timeInMillis/1000 - startTime
        // A null schedule makes totalDur 0, so the result is 0. Example: start 1000, end 2000 and
        // now 1500 give 500*100/1000 = 50. Before the start or after the end, the value falls
        // below 0 or rises above 100.
        return if (totalDur != 0L && endTime != 0L && startTime != 0L)
            (elapsedDur * 100 / totalDur).toInt() else 0
    }

    @JvmStatic
    fun getDuration(schedule: Scheduling?, presenter: BasePresenter, context: Context): String {
        val calendarStart = Calendar.getInstance(timeZone)
        val calendarEnd = Calendar.getInstance(timeZone)
        val endTime = schedule?.endTime ?: -1
        val startTime = schedule?.startTime ?: -1
        calendarStart.timeInMillis = startTime*1000
        calendarEnd.timeInMillis = endTime*1000
        val difference = (calendarEnd.timeInMillis - calendarStart.timeInMillis)
        // Integer division truncates: start 3600 and end 9000 give 90, and a 150 s span gives 2. A
        // null schedule maps both times to -1 and yields 0.
        val differenceInMinutes = difference / 1000 / 60

        val durationString =
            "$differenceInMinutes ${
                presenter.loadString(context.resources.getString(R.string.duration_minutes_short_3))
            }"

        return durationString
    }

    @JvmStatic
    fun getCurrentSchedule(schedulingList: List<Scheduling>): Scheduling {
        var currentSchedule = Scheduling()
        val currentInSeconds = Calendar.getInstance(timeZone).timeInMillis/1000

        for (scheduling in schedulingList) {
            // Both bounds are inclusive, so at a shared boundary second the earlier list entry
            // wins. With no match, an empty Scheduling() is returned.
            if (scheduling.startTime <= currentInSeconds && scheduling.endTime >= currentInSeconds){
                currentSchedule = scheduling
                break
            }
        }

        return currentSchedule
    }

    @JvmStatic
    fun getCurrentAndNextSchedule(schedulingList: List<Scheduling>?): List<Scheduling> {
        val scheduling = schedulingList ?: listOf()
        val currentAndNextSchedule = mutableListOf<Scheduling>()
        val currentInSeconds = Calendar.getInstance(timeZone).timeInMillis/1000

        for (schedule in scheduling) {
            if (schedule.startTime <= currentInSeconds && schedule.endTime >= currentInSeconds){
                currentAndNextSchedule.add(schedule)
                // The following list element is added without checking its time. The result holds
                // zero, one or two entries.
                if (scheduling.indexOf(schedule) < scheduling.size - 1)
                    currentAndNextSchedule.add(scheduling[scheduling.indexOf(schedule)+1])
                break
            }
        }

        return currentAndNextSchedule
    }

    /**
     * Data binding applies this only when a view sets both attributes.
     */
    @BindingAdapter("setOnNowLabel", "setPresenter")
    @JvmStatic
    fun setOnNowLabel(textView: TextView, isNow: Boolean, presenter: BasePresenter) {
        val stringId =
            if (isNow) R.string.on_now
            else R.string.on_next

        val label =
            presenter.loadString(textView.resources.getString(stringId))

        textView.text = label
    }

    /**
     * Splits on '?' and '&'. The first segment starting with valueString wins, and valueString.length
     * characters are cut from its start, so valueString must be that segment's prefix. Example:
     * "a?id=5&b=2" with "id=" gives "5".
     */
    @JvmStatic
    fun getStringFromUrl(url: String?, valueString: String): String? {
        val values = url?.split("\\?|&".toRegex()) ?: listOf()
        for (value in values){
            if (value.startsWith(valueString))
                return value.substring(valueString.length)
        }
        return null
    }

    @JvmStatic
    fun getLongFromUrl(url: String?, valueString: String): Long {
        // Returns 0 when url is null or no segment matches. A matching segment whose rest is not a
        // number, such as "id=5x", throws NumberFormatException from toLong.
        val values = url?.split("\\?|&".toRegex()) ?: listOf()
        for (value in values){
            if (value.startsWith(valueString))
                return value.substring(valueString.length).toLong()
        }
        return 0
    }
}
