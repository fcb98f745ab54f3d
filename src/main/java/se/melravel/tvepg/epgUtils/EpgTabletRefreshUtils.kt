/*
 * Keeps the EPG focus in step with the clock for one channel's event list. It finds the event that
 * DateUtils.isScheduleActive reports as airing. It then polls every five seconds, with results on
 * the main thread, until the event after that one has started, and reports that event's index
 * through RefreshContents. Selected and previous indices live in epgRefreshDataStore, and onDetach
 * stops any pending poll.
 */
package se.melravel.tvepg.epgUtils

import android.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

import se.melravel.tvepg.epg.domain.EPGEvent

class EpgTabletRefreshUtils {

    /**
     * Subscription of the running poll; it is disposed by cancelTimer before each new poll is
     * assigned, so at most one poll from this object is active.
     */
    private var timerSubscription: Disposable? = null

    private var nxtPgmIndex: Int = 0

    private var epgRefreshDataStore: EpgRefreshDataStore = EpgRefreshDataStore()

    private var TAG: String = "EpgTabletRefreshUtils"


    fun findOnNowProgramToFocus(
        channelIndex: Int,
        channelEventList: List<EPGEvent>,
        refreshEpg: RefreshContents
    ) {
        // Stops any earlier poll first, so an older target can no longer trigger onRefresh.
        cancelTimer()
        nxtPgmIndex = 0
        val nextPgm = findNextOnNowPgm(channelEventList)
        // When nothing is airing, or the airing event is the last one, no poll is started.
        nextPgm?.let { nxtPgm ->

            // Poll every 5 seconds until the next program has started, then focus it
            timerSubscription = Observable.interval(0, 5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    // Current wall-clock time on today's date in the default zone, as epoch
                    // millis, to compare with the event's start.
                    val today = LocalTime.now()
                    val selectedDateTime = today.toDateTimeToday()
                    val changeRef = selectedDateTime.millis
                    Log.d(TAG, "findOnNowProgramToFocus loop count $it")

                    // The interval's zero initial delay means an event that has already started is
                    // handled on the first tick.
                    if (nxtPgm.start <= changeRef) {
                        Log.d(
                            TAG,
                            "findOnNowProgramToFocus Timer checking nextProgram index: $nxtPgmIndex"
                        )
                        // Looked up again by equality when the poll fires; on -1 nothing is
                        // refreshed, but the poll still stops.
                        val nxtPgmIndex = channelEventList.indexOf(nextPgm)
                        if (nxtPgmIndex != -1) {
                            refreshEpg.onRefresh(channelIndex, nxtPgmIndex)
                        }
                        cancelTimer()
                    }
                }
        }
    }


    /**
     * this method focus on the pgm which corresponds to the now selected channel data
     */
    fun focusOnSelectedChannelProgram(channelEventList: List<EPGEvent>): Int {
        // The result is the index of the airing event, or -1 when none is airing; indexOf returns
        // the position of the first equal element.
        val currentPgm = findCurrentProgram(channelEventList)
        if (currentPgm != null) {
            val currentProgramIndex = channelEventList.indexOf(currentPgm)
            if (currentProgramIndex >= 0) {
                return currentProgramIndex
            }
        }
        return -1
    }


    /**
     * this method focus on the epg currently playing program
     */
    fun focusOnCurrentlyPlayingPgm(
        channelEventList: List<EPGEvent>?,
        refreshEpg: RefreshContents
    ) {
        channelEventList?.let {
            // Refreshes only when the stored previous and selected indices differ, and passes the
            // selected index as both arguments.
            if (epgRefreshDataStore.previousChEventIndex != epgRefreshDataStore.selectedChEventIndex) {
                cancelTimer()
                refreshEpg.onRefresh(
                    epgRefreshDataStore.selectedChEventIndex,
                    epgRefreshDataStore.selectedChEventIndex
                )
            }
        }
    }

    /**
     * Returns the event right after the first non-null event that isScheduleActive accepts. For
     * example, with three events and index 2 airing, index 3 is out of range, so the result is
     * null.
     */
    private fun findNextOnNowPgm(programs: List<EPGEvent>?): EPGEvent? {
        programs?.let { prog ->

            val untiNow = prog.firstOrNull {
                (it != null && DateUtils.isScheduleActive(it))
            }
            if (untiNow == null) {
                return null
            }

            val index = prog.indexOf(untiNow) + 1
            return if (index < prog.size) {
                prog[index]
            } else {
                null
            }
        }
        return null
    }


    /**
     * Same search as findNextOnNowPgm, but returns the airing event itself, or null when the list
     * is null or nothing is airing.
     */
    private fun findCurrentProgram(programs: List<EPGEvent>?): EPGEvent? {
        programs?.let { prog ->

            val untiNow = prog.firstOrNull {
                (it != null && DateUtils.isScheduleActive(it))
            }
            if (untiNow == null) {
                return null
            }

            val index = prog.indexOf(untiNow)
            return if (index < prog.size) {
                prog[index]
            } else {
                null
            }
        }
        return null
    }


    /**
     * Compares year, month and day with the device's current local date; the time part of
     * selectedDate is ignored.
     */
    fun isToday(selectedDate: LocalDateTime): Boolean {
        return (selectedDate.dayOfMonth == LocalDate.now().dayOfMonth &&
                selectedDate.year == LocalDate.now().year &&
                selectedDate.monthOfYear == LocalDate.now().monthOfYear)
    }


    fun saveLastSelectedChannelIndex(previousChannelIndex: Int) {
        epgRefreshDataStore.previousChEventIndex = previousChannelIndex
    }

    fun saveSelectedChannelEventIndex(selectedChEventIndex: Int) {
        epgRefreshDataStore.selectedChEventIndex = selectedChEventIndex
    }

    fun getSelectedChannelEventIndex(): Int {
        return epgRefreshDataStore.selectedChEventIndex
    }

    private fun cancelTimer() {
        timerSubscription?.dispose()
    }

    /**
     * Call this when the owner goes away, so a pending poll cannot call onRefresh afterwards.
     */
    fun onDetach() {
        cancelTimer()
    }

    /**
     * Callback that receives a channel index and the index, within that channel's list, of the
     * event to focus.
     */
    interface RefreshContents {
        fun onRefresh(channelIndex: Int, channelEventIndex: Int)
    }
}
