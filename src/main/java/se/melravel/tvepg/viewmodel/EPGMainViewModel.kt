/*
 * Holds the guide's state and loads one day's guide off the main thread. loadEpg fetches on the io
 * scheduler, then on the main thread stores the result and publishes a new EPGProvider built from
 * that result, the selected day and the selected genre. selectGenre republishes the last result
 * without fetching again. Each new load disposes the request still in flight, and onDetach
 * disposes the last one.
 */
package se.melravel.tvepg.viewmodel

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.joda.time.LocalDateTime

import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.epgUtils.DateUtils
import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.EPGProvider
import se.melravel.tvepg.model.Genre
import se.melravel.tvepg.model.ScheduleData

/**
 * The guide's state: the day and genre shown, the guide of that day as the EPG api gives it
 * (GET <base url>epg?timestamp=<the day's start, in seconds>), and the programme selected. Each
 * guide is published on epgProviderObservable, the last one again to each new subscriber; a day
 * that fails to load is published empty, and the app is told of the error.
 */
class EPGMainViewModel {

    /**
     * A new subscriber gets the last provider at once. Nothing reaches subscribers before the
     * first publish().
     */
    private val providerSubject = BehaviorSubject.create<EPGProvider>()

    /**
     * hide() gives subscribers an Observable they cannot cast back to the subject to push
     * providers.
     */
    val epgProviderObservable: Observable<EPGProvider> = providerSubject.hide()

    /**
     * Replaced on each publish(). Until the first one, it is an EPGProvider built with no
     * arguments.
     */
    var epgProvider: EPGProvider = EPGProvider()
        private set

    /**
     * The days the guide offers, Constants.EPG_DAYS_BEFORE before today to
     * Constants.EPG_DAYS_AFTER after.
     */
    val days: List<LocalDateTime> = LocalDateTime.now().withMillisOfDay(0).let { today ->
        (-Constants.EPG_DAYS_BEFORE..Constants.EPG_DAYS_AFTER).map { today.plusDays(it) }
    }

    /**
     * Midnight of today, until loadEpg sets another day.
     */
    var selectedDate: LocalDateTime = LocalDateTime.now().withMillisOfDay(0)
        private set

    var selectedGenre: Genre? = null
        private set

    var selectedChannel: Content? = null
        private set

    var selectedSchedule: ScheduleData? = null
        private set

    /**
     * Null after a failed load, and publish() passes it on as it is.
     */
    private var result: EPGProvider.Result? = null
    private var request: Disposable? = null

    fun loadEpg(date: LocalDateTime = selectedDate) {
        selectedDate = date.withMillisOfDay(0)
        // Disposing the earlier request keeps a slow load of an earlier day from overwriting the
        // newer day's result.
        request?.dispose()
        EPGManager.clickListener?.showLoading(true)
        // The callable fetches this captured day, not whatever selectedDate holds when it runs.
        val day = selectedDate
        request = Single.fromCallable { fetchEpg(day) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loaded ->
                EPGManager.clickListener?.showLoading(false)
                result = loaded
                publish()
            }, {
                EPGManager.clickListener?.showLoading(false)
                // The last day's guide is dropped, so the failed day is not shown with another
                // day's programmes.
                result = null
                publish()
                EPGManager.clickListener?.showError()
            })
    }

    /**
     * Null shows all the channels.
     */
    fun selectGenre(genre: Genre?) {
        selectedGenre = genre
        publish()
    }

    fun select(channel: Content, schedule: ScheduleData) {
        selectedChannel = channel
        selectedSchedule = schedule
    }

    fun onDetach() {
        request?.dispose()
    }

    /**
     * Builds a whole new provider from the current result, day and genre. The slot length turns
     * hours into milliseconds, e.g. 2 gives 2*60*60*1000 = 7,200,000.
     */
    private fun publish() {
        epgProvider = EPGProvider(
            result,
            selectedDate.toDateTime().millis,
            (Constants.EPG_TIME_SLOT_DURATION * 60 * 60 * 1000).toLong(),
            DateUtils.deviceTimeFormat,
            selectedGenre,
            EPGManager.getEpgPresenterAdapter().getFavouritesIDs()
        )
        providerSubject.onNext(epgProvider)
    }

    /**
     * Runs on the io thread. Any exception it throws reaches loadEpg's error callback.
     */
    private fun fetchEpg(day: LocalDateTime): EPGProvider.Result {
        // Standard URL resolution appends "epg" only when the base url ends with "/". Otherwise
        // "epg" replaces the last path segment.
        val url = (EPGManager.baseUrl ?: "").toHttpUrl().resolve("epg")!!.newBuilder()
            .addQueryParameter("timestamp", DateUtils.getServerTimeStamp(day))
            .addQueryParameter("device_type", "android")
            .addQueryParameter("device_layout", if (EPGManager.getAppGlobalSettings().isTablet()) "tablet" else "phone")
            .build()
        // Builds a new client for each fetch and adds EPGManager's interceptors in their list
        // order.
        val client = OkHttpClient.Builder().apply {
            EPGManager.interceptors.forEach { addInterceptor(it) }
        }.build()
        val call = client.newCall(Request.Builder().url(url).header("Accept-Language", Constants.LANG).build())
        // use() closes the response. A non-2xx status, or a body that Gson reads as null (e.g. an
        // empty one), throws IOException.
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("EPG: HTTP ${response.code}")
            return Gson().fromJson(response.body!!.string(), EPGProvider.Result::class.java)
                ?: throw IOException("EPG: empty answer")
        }
    }
}
