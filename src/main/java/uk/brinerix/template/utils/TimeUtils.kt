package uk.brinerix.template.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import se.melravel.tvepg.epgUtils.Constants
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter

object TimeUtils {

    /**
     * Day, short month name and 24-hour time, e.g. "05 Mar 14:30". Also used by the shared
     * fallback formatter below.
     */
    val defaultFormatPattern = "dd MMM HH:mm"
    /**
     * English is fixed so month names in the fallback formatter do not follow the device language.
     */
    private val defaultLocale = Locale.ENGLISH
    /**
     * One instance is returned to every caller of the fallback paths below. SimpleDateFormat is
     * not thread-safe and is mutable, so callers should not change or share it across threads.
     */
    private val defaultSimpleDateFormat = SimpleDateFormat(defaultFormatPattern, defaultLocale)

    /**
     * Time is converted according 1 day = 24h.
     *
     * @param mMilliseconds input time expected to be milliseconds.
     * @param showHoursIfZero if true even if there are no hours/min it will be presented as 00:00 otherwise it will be skipped.
     * @return return the time in days h:min:sec format
     */
    @JvmStatic
    fun convertMillisecondsToProgressFormatWith3(mMilliseconds: Long?, showHoursIfZero: Boolean?): String? {
        // A null duration gives "" even when showHoursIfZero is true.
        mMilliseconds ?: return ""

        // Negative durations clamp to zero. Adding 500 rounds to the nearest second, so 1499 ms
        // shows 00:00:01 and 1500 ms shows 00:00:02.
        var milliseconds = if (mMilliseconds < 0) 0L else mMilliseconds
        milliseconds += 500

        val seconds = (milliseconds / 1000).toInt() % 60
        val minutes = (milliseconds / (1000 * 60) % 60).toInt()
        val hours = (milliseconds / (1000 * 60 * 60) % 24).toInt()
        // Whole days are not wrapped. 90061000 ms gives "1 day and 01:01:01".
        val day = (milliseconds / (1000 * 60 * 60 * 24)).toInt()

        val stringBuilder = StringBuilder()

        val existsDays = day > 0
        if (existsDays) {
            stringBuilder.append("$day ${if (day > 1) "days" else "day"}")
        }

        val existsTimeNums = hours > 0 || minutes > 0 || seconds > 0
        // Reads as (showHoursIfZero && (no time parts || no days)) || time parts exist. With
        // false, zero gives "" and an exact 2 days gives "2 days". With true they give "00:00:00"
        // and "2 days and 00:00:00".
        if (showHoursIfZero == true && (!existsTimeNums || day == 0) || existsTimeNums) {
            stringBuilder.append("${if (existsDays) " and " else ""}" +
                    "${if (hours >= 10) hours else "0$hours"}:${if (minutes >= 10) minutes else "0$minutes"}:" +
                    if (seconds >= 10) seconds else "0$seconds")
        }

        return stringBuilder.toString()
    }

    /**
     * Time is converted according 1 day = 24h.
     *
     * @param mMilliseconds input time expected to be milliseconds.
     * @param showHoursIfZero if true then even if there are no hours/min it will be presented as 00:00,
     *        if false zero hours are skipped.
     * @return return the time in days h:min:sec format
     */
    @JvmStatic
    fun convertMillisecondsToProgressFormatWith3PlayerE(mMilliseconds: Long?, showHoursIfZero: Boolean?): String? {
        mMilliseconds ?: return ""

        var milliseconds = if (mMilliseconds < 0) 0L else mMilliseconds
        milliseconds += 500

        val seconds = (milliseconds / 1000).toInt() % 60
        val minutes = (milliseconds / (1000 * 60) % 60).toInt()
        val hours = (milliseconds / (1000 * 60 * 60) % 24).toInt()
        val day = (milliseconds / (1000 * 60 * 60 * 24)).toInt()

        val stringBuilder = StringBuilder()

        val existsDays = day > 0
        if (existsDays) {
            stringBuilder.append("$day ${if (day > 1) "days" else "day"}")
        }

        val existsTimeNums = hours > 0 || minutes > 0 || seconds > 0
        // Same rules as the method above, except that the hours field is dropped when
        // showHoursIfZero is false and hours are 0. So 65000 ms gives "01:05". With true or null
        // it gives "00:01:05".
        if (showHoursIfZero == true && (!existsTimeNums || day == 0) || existsTimeNums) {
            stringBuilder.append("${if (existsDays) " and " else ""}" +
                    "${if (hours >= 10) "$hours:" else if (showHoursIfZero == false && hours == 0) "" else "0$hours:"}" +
                    "${if (minutes >= 10) minutes else "0$minutes"}:" +
                    (if (seconds >= 10) seconds else "0$seconds"))
        }

        return stringBuilder.toString()
    }

    /**
     * Uses the current instant with the device's default time zone and locale.
     */
    @JvmStatic
    fun formatDateAndTimeNow() =
        formatDateAndTime(Calendar.getInstance(TimeZone.getDefault()), Locale.getDefault())

    /**
     * Format date into string with the default pattern
     *
     * @param calendar
     * @param locale
     *
     * @return result shouldn't be null because method [formatDateTimeWithPattern] should return
     *         only date pretty formatted
     */
    @JvmStatic
    fun formatDateAndTime(calendar: Calendar?, locale: Locale?): String = formatDateAndTime(calendar?.time, locale)

    /**
     * Format date into string with the default pattern
     *
     * @param millis
     * @param locale
     *
     * @return result shouldn't be null because method [formatDateTimeWithPattern] should return
     *         only date pretty formatted
     */
    @JvmStatic
    fun formatDateAndTime(millis: Long?, locale: Locale?) =
        millis?.let { formatDateAndTime(Date(millis), locale) } ?: ""

    @JvmStatic
    fun formatDateTimeWithPattern(millis: Long?, pattern: String?): String =
        millis?.let { formatDateTimeWithPattern(Date(millis), pattern) } ?: ""

    @JvmStatic
    fun formatDateTimeWithPattern(date: Date?, pattern: String?) =
        formatDateTimeWithPattern(date, pattern, Locale.getDefault())

    /**
     * @see [formatDateAndTime]
     */
    @JvmStatic
    fun formatDateAndTime(date: Date?, locale: Locale?) =
        formatDateTimeWithPattern(date, defaultFormatPattern, locale)

    /**
     * Format date into string with specific pattern
     *
     * @param date
     * @param pattern
     * @param locale
     *
     * @return result shouldn't be null because method [formatDateTimeWithPattern] should return
     *         only date pretty formatted
     */
    @JvmStatic
    fun formatDateTimeWithPattern(date: Date?, pattern: String?, locale: Locale?): String =
        formatDateTimeWithPattern(SimpleDateFormat(pattern, locale), date)

    /**
     * A null date or null formatter gives "" rather than throwing.
     */
    @JvmStatic
    fun formatDateTimeWithPattern(simpleDateFormat: SimpleDateFormat?, date: Date?): String =
        date?.let { simpleDateFormat?.format(date) ?: "" } ?: ""

    /**
     * @param consumerAction consumer which be alerted on each minute change
     * @return disposable of the listener
     */
    @JvmStatic
    fun onEachMinuteChanged(consumerAction: Consumer<Long>): Disposable = Observable
        .interval((60 - Calendar.getInstance(TimeZone.getDefault()).get(Calendar.SECOND)).toLong(),
            60,
            TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.computation()).subscribe(consumerAction)

    /**
     * Uses the app-configured pattern from getDeviceDateFormat(). A null time gives "".
     */
    @JvmStatic
    fun getDateFormated(time: Long?): String =
        time?.let { getDeviceDateFormat().format(Date(it)) } ?: ""

    @JvmStatic
    fun getDeviceTimeFormat(): SimpleDateFormat {
        // Follows the device's time setting, such as 12- or 24-hour, but month and day names use
        // Locale(Constants.LANG). If the platform format is not a SimpleDateFormat, the English
        // default pattern is used instead.
        val deviceTimeFormat =
            android.text.format.DateFormat.getTimeFormat(App.getInstance().applicationContext)
        val pattern =
            if (deviceTimeFormat is SimpleDateFormat) deviceTimeFormat.toPattern() else null
        val dateTimeFormate = pattern?.let { SimpleDateFormat(pattern, Locale(Constants.LANG)) }
        return dateTimeFormate ?: defaultSimpleDateFormat
    }

    @JvmStatic
    fun getDeviceDateFormat(): SimpleDateFormat {
        val deviceDateFormat =
            android.text.format.DateFormat.getDateFormat(App.getInstance().applicationContext)
        // The device format only decides whether a custom pattern is used. The pattern itself is
        // whatever loadString returns for R.string.date_time_formatter. A null result falls back
        // to the default, while an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        val pattern =
            if (deviceDateFormat is SimpleDateFormat)
                BasePresenter.getInstance().loadString(
                    App.getInstance().applicationContext.getString(R.string.date_time_formatter)) else null
        val dateTimeFormate = pattern?.let { SimpleDateFormat(pattern, Locale(Constants.LANG)) }
        return dateTimeFormate ?: defaultSimpleDateFormat
    }

    /**
     * @param timeInMills time in milliseconds
     * @return time in seconds
     */
    @JvmStatic
    fun convertToSeconds(timeInMills: Long): Int = convertToSeconds(timeInMills as Long?)

    /**
     * @param timeInMills time in milliseconds
     * @return time in seconds
     */
    @JvmStatic
    fun convertToSeconds(timeInMills: Long?): Int {
        var timeSeconds = 0
        if (timeInMills == null) return 0
        try {
            // Division truncates toward zero, so 1999 gives 1 and -1500 gives -1. toInt() keeps
            // the low 32 bits, so durations beyond Int range wrap instead of throwing.
            timeSeconds = (timeInMills / 1000).toInt()
        } catch (e: NumberFormatException) {
        }
        return timeSeconds
    }

    /**
     * @param afterDays number of days which will be added to the current date.
     * @return the resulting date formatted with [getDeviceDateFormat].
     */
    @JvmStatic
    fun getCurrentDateAfterNDays(locale: Locale?, afterDays: Int?): String =
        afterDays?.let { getDeviceDateFormat(locale).print(LocalDate.now().plusDays(afterDays)) }
            ?: ""

    /**
     * @return return [DateTimeFormatter] using the short date format of the given locale
     */
    @JvmStatic
    fun getDeviceDateFormat(locale: Locale?): DateTimeFormatter =
        DateTimeFormat.shortDate().withLocale(locale)

    /**
     * @param time date in milliseconds.
     * @return the date formatted with [getDeviceDateFormat].
     */
    @JvmStatic
    fun getFormattedDate(locale: Locale?, time: Long?) =
        time?.let { getDeviceDateFormat(locale).print(LocalDate(it)) } ?: ""
}
