/*
 * Date and time helpers for the guide: relative day labels, day comparisons made at midnight,
 * epoch-second timestamps for the server, and checks of whether a schedule entry is running now or
 * starts later. Day comparisons first cut both values back to midnight with localDateTime, then
 * count whole days with Joda-Time. The device's time and date patterns are read through the
 * application context held in EPGManager and paired with the app's language locale.
 */
package se.melravel.tvepg.epgUtils

import android.content.Context
import android.text.format.DateFormat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.joda.time.Days
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat

import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.model.ScheduleData

object DateUtils {

    @JvmStatic
    fun getFormattedDate(ctx: Context?, dateTime: LocalDateTime): String {
        return getFormattedDate(ctx, dateTime, true)
    }

    @JvmStatic
    fun getFormattedDate(ctx: Context?, dateTime: LocalDateTime, useToday: Boolean): String {
        val localDate = localDateTime(LocalDateTime.now())
        val localDateTime = localDateTime(dateTime)

        if (useToday) {
            if (Days.daysBetween(localDate, localDateTime).days == 1) {
                return Constants.TOMORROW
            } else if (Days.daysBetween(localDate, localDateTime).days == -1) {
                return Constants.YESTERDAY
            } else if (Days.daysBetween(localDate, localDateTime).days == 0) {
                return Constants.TODAY
            }
        }

        // "br" is formatted with the Portuguese locale
        val locale = Locale(if (Constants.LANG.equals("br", ignoreCase = true)) "pt" else Constants.LANG)

        return DateTimeFormat.forPattern(Constants.EPG_DAYS_DATE_FORMAT).withLocale(locale)
                .print(localDateTime)
    }

    @JvmStatic
    private fun localDateTime(dateTime: LocalDateTime): LocalDateTime {
        return dateTime.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(
            0
        )
    }

    @JvmStatic
    fun getServerTimeStamp(localDateTime: LocalDateTime): String {
        val dateTime = localDateTime.toDateTime()
                .withYear(localDateTime.year)
                .withMonthOfYear(localDateTime.monthOfYear)
                .withDayOfMonth(localDateTime.dayOfMonth)
                .withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
        return (dateTime.millis / 1000).toString()
    }

    @JvmStatic
    fun isScheduleActive(schedule: ScheduleData): Boolean {
        val startTime = LocalDateTime(schedule.startTime * 1000L)
        val endTime = LocalDateTime(schedule.endTime * 1000L)
        return (startTime.isEqual(LocalDateTime.now()) || startTime.isBefore(LocalDateTime.now())) && endTime.isAfter(LocalDateTime.now())
    }

    @JvmStatic
    fun isScheduleActive(schedule: EPGEvent): Boolean {
        val startTime = LocalDateTime(schedule.getStart())
        val endTime = LocalDateTime(schedule.end)
        return (startTime.isEqual(LocalDateTime.now()) || startTime.isBefore(LocalDateTime.now())) && endTime.isAfter(
            LocalDateTime.now()
        )
    }

    @JvmStatic
    fun isFutureSchedule(scheduleData: ScheduleData): Boolean {
        val startTime = LocalDateTime(scheduleData.startTime.toLong() * 1000L)
        return startTime.isAfter(LocalDateTime.now())
    }

    @JvmStatic
    fun isDateSame(c1: Calendar, c2: Calendar): Boolean {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(
            Calendar.MONTH
        ) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
    }

    @JvmStatic
    fun getTimeFormated(time: Long): String {
        return deviceTimeFormat.format(Date(time))
    }

    @JvmStatic
    val deviceTimeFormat: SimpleDateFormat
        get() {
            val df = DateFormat.getTimeFormat(EPGManager.AppContext) as SimpleDateFormat
            val sPattern = df.toPattern()
            return SimpleDateFormat(sPattern, Locale(Constants.LANG))
        }

    @JvmStatic
    val deviceDateFormat: SimpleDateFormat
        get() {
            val df = DateFormat.getDateFormat(EPGManager.AppContext) as SimpleDateFormat
            val sPattern = df.toPattern()
            return SimpleDateFormat(sPattern, Locale(Constants.LANG))
        }

    @JvmStatic
    fun isSameDate(l1: LocalDateTime, l2: LocalDateTime): Boolean {
        val localDate1: LocalDateTime = localDateTime(l1)
        val localDate2: LocalDateTime = localDateTime(l2)
        return Days.daysBetween(localDate1, localDate2).days == 0
    }
}
