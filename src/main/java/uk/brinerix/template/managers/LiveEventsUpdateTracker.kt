/*
 * Runs a periodic tick whose period depends on a live event's status, and on each tick calls the
 * listeners registered for that status or for ALL. On construction it observes the lifecycle and
 * derives the first status from how far away the start time is. It then subscribes an Rx interval
 * that emits at once and then every amount in timeUnit, delivered on the main thread.
 * setCurrentStatus swaps the status, disposing the old interval and starting one at the new
 * cadence. currentState and disposable are shared by the constructor, setCurrentStatus and the
 * tick consumer, and ON_DESTROY clears listeners and disposes the interval.
 */
package uk.brinerix.template.managers

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * This class is meant to be used where we want to check the current state of a live event.
 * Take for example a Live Event Details page. When the event is about to start, a lot of times
 * should be checked and updated, but when the event is much longer than the proposed times, we
 * will get fewer and fewer calls or none at all.
 */
class LiveEventsUpdateTracker(
    val lifecycle: Lifecycle,
    private val startDate: Long,
    private val endDate: Long
) : LifecycleObserver {
    /**
     * Each status carries its tick period as amount in timeUnit, and a negative amount means no
     * timer is started. apiValue defaults to string, but DELAYED and the three PRE_ states all
     * report WAITING instead.
     */
    enum class EventStatus(
        val string: String,
        val amount: Long,
        val timeUnit: TimeUnit,
        val timeoutAmount: Int? = null,
        val apiValue: String = string
    ) {
        PRE_1HOUR("pre_1hour", 5, TimeUnit.MINUTES, null, WAITING),
        PRE_10MINUTES("pre_10minutes", 1, TimeUnit.MINUTES, null, WAITING),
        PRE_START("pre_start", 15, TimeUnit.SECONDS, null, WAITING),
        DELAYED("delayed", 15, TimeUnit.SECONDS, null, WAITING),

        AVAILABLE("available", 30, TimeUnit.SECONDS, null),

        DISCONNECTED("disconnected", 10, TimeUnit.SECONDS, 90),

        PROCESSING_VOD("processing_vod", 30, TimeUnit.SECONDS, null),
        FINISHED("finished", 10, TimeUnit.SECONDS, null),

        /**
         * Amount -1 makes setCurrentStatus skip starting an interval, so switching to either of
         * these stops the ticks.
         */
        CANCELLED("cancelled", -1, TimeUnit.DAYS, null),
        ENDED("ended", -1, TimeUnit.DAYS, null),

        ERROR("error", 1, TimeUnit.MINUTES, null),
        /**
         * getCurrentStatus never keeps ALL and recomputes from the start time instead, while as a
         * listener key ALL matches every tick whatever the current state.
         */
        ALL("all", 1, TimeUnit.SECONDS, null); // This is a special one, useful for tracking only

    }

    /**
     * The Calendar is built on first access, not at construction.
     */
    val eventStartCalendarDate by lazy {
        Calendar.getInstance().apply {
            timeInMillis = this@LiveEventsUpdateTracker.startDate
        }
    }

    var currentState: EventStatus? = null
        private set
    private var disposable: Disposable? = null
    private val listeners: MutableList<Pair<EventStatus, (EventStatus) -> Unit>> = mutableListOf()

    init {
        lifecycle.addObserver(this)
        currentState = getCurrentStatus()
        // With currentState still null, getCurrentStatus goes through the start-time rule, which
        // yields only DELAYED, a PRE_ state or AVAILABLE, all with positive amounts, so the
        // interval here always has a valid period.
        disposable = generateIntervalObserver(currentState!!)
            .subscribe(generateConsumerSubscriber(currentState!!))
    }

    /**
     * Returns true for the three PRE_ states but not for DELAYED.
     */
    fun shouldUpdateSeconds(): Boolean {
        return this.currentState == EventStatus.PRE_START ||
                this.currentState == EventStatus.PRE_10MINUTES ||
                this.currentState == EventStatus.PRE_1HOUR
    }

    fun addListener(eventStatus: EventStatus, callback: (EventStatus) -> Unit) {
        listeners.add(eventStatus to callback)
    }

    /**
     * Matching uses equals on the callbacks, so pass the same callback object that was added. Only
     * the first match is removed, and an absent callback gives index -1, so nothing is removed.
     */
    fun removeListener(callback: (EventStatus) -> Unit) {
        val index = listeners.map { it.second }.indexOf(callback)
        if (index in listeners.indices) {
            listeners.removeAt(index)
        }
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        removeAllListeners()
        if (disposable != null && disposable?.isDisposed == false) disposable?.dispose()
    }

    private fun generateIntervalObserver(status: EventStatus): Observable<Long> {
        // The initial delay of 0 fires the consumer immediately. For example, PRE_1HOUR ticks at
        // 0, 5 and 10 minutes, and so on.
        return Observable.interval(0, status.amount, status.timeUnit)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun getStatusBasedOnStartTime(startDate: Long): EventStatus {
        // Worked example: a start 30 minutes away gives difference 1,800,000 ms, which is below
        // 3,600,000 but at least 600,000, so the result is PRE_10MINUTES. A start less than one
        // second away gives AVAILABLE, and a past start gives DELAYED.
        var difference = startDate - Calendar.getInstance(Locale.getDefault()).timeInMillis
        return when {
            difference < 0 -> EventStatus.DELAYED
            calculateTimeInMillis(1, TimeUnit.HOURS) <= difference -> EventStatus.PRE_1HOUR
            calculateTimeInMillis(10, TimeUnit.MINUTES) <= difference -> EventStatus.PRE_10MINUTES
            calculateTimeInMillis(1, TimeUnit.SECONDS) <= difference -> EventStatus.PRE_START
            else -> EventStatus.AVAILABLE
        }
    }

    fun getCurrentStatus(): EventStatus {
        val currentTime = Calendar.getInstance().timeInMillis
        // DELAYED, DISCONNECTED, PROCESSING_VOD, FINISHED, CANCELLED, ENDED and ERROR stick once
        // set. Any other state, or null, is recomputed from the start time.
        return if (currentState != null &&
            currentState != EventStatus.ALL &&
            currentState != EventStatus.AVAILABLE &&
            currentState != EventStatus.PRE_START &&
            currentState != EventStatus.PRE_1HOUR &&
            currentState != EventStatus.PRE_10MINUTES
        ) currentState!!
        else getStatusBasedOnStartTime(startDate)
    }

    fun setCurrentStatus(status: EventStatus) {
        if (status != currentState) {
            this.currentState = status
            if (disposable != null && disposable?.isDisposed == false) {
                disposable?.dispose()
            }
            disposable = null
            // Both CANCELLED and ENDED have amount -1, so they leave disposable null and no timer
            // running.
            if (status.amount >= 0) { // This is a must, so that this won't blow up
                disposable =
                    generateIntervalObserver(currentState!!).subscribe(generateConsumerSubscriber(status))
            }
        }
    }

    private fun generateConsumerSubscriber(initialState: EventStatus): Consumer<Long> {
        return Consumer {
            // If currentState no longer equals the state this consumer was built for, the consumer
            // sets currentState back to that state and restarts the interval at its cadence.
            // Otherwise it treats the emission as a tick for the listeners.
            if (initialState != this.currentState) {
                this.currentState = initialState
                if (disposable != null && disposable?.isDisposed == false) {
                    disposable?.dispose()
                }
                disposable = null
                disposable =
                    generateIntervalObserver(currentState!!).subscribe(generateConsumerSubscriber(initialState))
            } else {
                // The filter builds a copy of the list before any callback runs, so a callback
                // that adds or removes listeners does not disturb this pass.
                listeners.filter {
                    it.first == currentState || it.first == EventStatus.ALL
                }.forEach {
                    it.second(currentState!!)
                }
            }
        }
    }

    /**
     * Calculates the given time in milliseconds.
     */
    private fun calculateTimeInMillis(event: EventStatus): Long {
        return calculateTimeInMillis(event.amount, event.timeUnit)
    }

    /**
     * Worked example: 1 HOURS gives 1 × 60 × 60 × 1000 = 3,600,000 ms, and 15 SECONDS gives 15,000
     * ms.
     */
    private fun calculateTimeInMillis(amount: Long, unit: TimeUnit): Long {
        var value = amount
        when (unit) {
            TimeUnit.SECONDS -> {
            }
            TimeUnit.DAYS -> {
                value *= 24
                value *= 60
                value *= 60
            }
            TimeUnit.HOURS -> {
                value *= 60
                value *= 60
            }
            TimeUnit.MINUTES -> {
                value *= 60
            }
            else -> {
                // Units other than the four handled ones are logged and returned without scaling
                // to milliseconds.
                Log.e(
                    "LiveEventsUpdateTracker",
                    "Error: TimeUnit given is [$unit] but we only have DAYS, HOURS, MINUTES and SECONDS"
                )
                return value
            }
        }
        value *= 1000
        return value
    }

    companion object {
        const val WAITING = "waiting"
    }
}
