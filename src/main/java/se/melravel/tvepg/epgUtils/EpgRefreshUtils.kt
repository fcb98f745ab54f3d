/*
 * Schedules a guide refresh for the moment the next program on the selected channel begins.
 * startNextProgramCheck stores the channel, its schedule and the from-date flag in
 * LastSelectedDataStore. An RxJava interval then polls every five seconds until the program after
 * the current one has started, calls the RefreshContents callback and arms itself again for the
 * following program. Only a selected date of today arms a timer; other dates and onDetach clear
 * the store and dispose the timer.
 */
package se.melravel.tvepg.epgUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.ScheduleData

class EpgRefreshUtils {

    /**
     * Kept so the running poll can be disposed before a new one starts and on detach.
     */
    private var timerSubscription: Disposable? = null
    private val TAG = "EpgRefreshUtils"

    fun startNextProgramCheck(selectedDate: LocalDateTime, content: Content, scheduleList: List<ScheduleData>, isFromDate: Boolean,
                              refreshEpg: RefreshContents
    ) {

        if (isToday(selectedDate)) {
            val storedContents = LastSelectedDataStore.getInstance().getChannelContents()
            // Selecting the same channel again returns early, keeping the current timer and the
            // stored data.
            if (storedContents?.getId() == content.getId()) {
                return
            }
            // Clearing and cancelling before storing means the new timer reads only the new
            // schedule and the previous subscription is disposed, not just overwritten.
            clearDataStoreContents()
            cancelTimer()
            LastSelectedDataStore.getInstance().storeChannelContents(content, ArrayList(scheduleList), isFromDate)
            checkIntervalHasReached(refreshEpg)
        } else {
            clearDataStoreContents()
            cancelTimer()
        }

    }


    /**
     * Check time interval has reached
     */
    private fun checkIntervalHasReached(refreshEpg: RefreshContents) {
        val nxtPgm = findNextOnNowPgm()
        // Schedule start times are epoch seconds, scaled here to milliseconds; when there is no
        // next program, no timer starts.
        val nxtPgmStartTime = nxtPgm?.startTime?.times(1000L)

        nxtPgmStartTime?.let {
            startChecking(it , refreshEpg)
        }
    }

    /**
     * Polls every five seconds and refreshes once the next program has started
     */
    private fun startChecking(nxtPgmStartTime: Long, refreshEpg: RefreshContents) {
        // The channel and flag are read once here, so every refresh from this timer uses the
        // values that were stored when it started.
        val selectedContent = LastSelectedDataStore.getInstance().getChannelContents()
        val fromDate = LastSelectedDataStore.getInstance().isFromDate()
        timerSubscription = Observable.interval(0L, 5L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                    // The first tick fires at once, so a program that has already begun triggers a
                    // refresh right away. Once it has started, that program is the active one, so
                    // checkIntervalHasReached picks the program after it.
                    if (nxtPgmStartTime <= LocalTime.now().toDateTimeToday().millis) {
                        if (selectedContent != null && fromDate != null) {
                            refreshEpg.onRefresh(selectedContent, fromDate)
                        }
                        cancelTimer()
                        checkIntervalHasReached(refreshEpg)
                    }
            }
    }

    /**
     * @return next onNow program if found else return null
     */
    private fun findNextOnNowPgm(): ScheduleData? {
        val data = LastSelectedDataStore.getInstance().getSchedule()
        if (data == null) {
            return null
        }
        // Takes the first entry active now and returns the next one in list order; returns null
        // when nothing is active or the active entry is the last.
        val onNowProgram = data.firstOrNull {
            DateUtils.isScheduleActive(it)
        }  ?: return null
        val index = data.indexOf(onNowProgram)
        val nxtPgmIndex = index + 1
        return if (nxtPgmIndex < data.size) {
            data[nxtPgmIndex]
        } else {
            null
        }
    }

    /**
     * @return boolean based on selected date is today date
     */
    private fun isToday(selectedDate: LocalDateTime): Boolean {
        // Compares year, month and day with today's local date and ignores the time of day.
        return ((selectedDate.dayOfMonth == (LocalDate.now().dayOfMonth)
                && (selectedDate.year == (LocalDate.now().year)
                && (selectedDate.monthOfYear == LocalDate.now().monthOfYear)))
                )
    }

    /**
     * cancel the interval timer
     */
    private fun cancelTimer() {
        timerSubscription?.dispose()
    }

    /**
     * clear the DataStore contents (it stores the selected content, schedule and isFromDate)
     */
    private fun clearDataStoreContents() {
        LastSelectedDataStore.getInstance().clearContents()
    }

    /**
     * Lifecycle methods
     */
    fun onDetach() {
        // Stops polling and clears the stored selection, so no further refresh callbacks follow.
        clearDataStoreContents()
        cancelTimer()
    }

    /**
     * Invoked on the main thread, because the timer observes on AndroidSchedulers.mainThread().
     */
    interface RefreshContents {
        fun onRefresh(content: Content?, isFromDate: Boolean)
    }

}
