package se.melravel.tvepg.app

import android.app.Activity
import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity

import java.lang.ref.WeakReference

import okhttp3.Interceptor

import org.joda.time.LocalDateTime

import se.melravel.tvepg.dialog.EpgDetailsDialogFragment
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.epgUtils.DateUtils
import se.melravel.tvepg.epgUtils.EpgRefreshUtils
import se.melravel.tvepg.epgUtils.SharedPref
import se.melravel.tvepg.interfaces.IAlertDlgListener
import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.EPGProvider
import se.melravel.tvepg.model.Genre
import se.melravel.tvepg.model.Layout
import se.melravel.tvepg.model.ScheduleData
import se.melravel.tvepg.mvpAdapters.presenterAdapters.EpgPresenterAdapter
import se.melravel.tvepg.viewComponents.BaseEpgViewComponents
import se.melravel.tvepg.viewComponents.EpgViewComponents

import uk.brinerix.multiplayerview.MultiPlayerView

/**
 * The TV guide's entry point for the app. The app sets it up once (init), inflates the guide's
 * view (inflateView), hands it its presenter (setEpgPresenterAdapter) and listener
 * (setClickListener, also its PlayerHandler when it is one), and starts it (initEpgViewModel): the
 * guide then loads today's programmes and shows them; the programme on now of the first channel
 * that has one is the first selection (onVideoPlayed). A click on a programme selects it
 * (onScheduleClicked); on a phone it opens the programme's details (EpgDetailsDialogFragment), on a
 * tablet the grid expands the channel's row, with the programme and its buttons, unless the
 * layout's expand preview is "none".
 */
object EPGManager {

    /**
     * The application's context, set by init.
     */
    lateinit var AppContext: Context

    internal var baseUrl: String? = null
        private set

    internal var interceptors: List<Interceptor> = emptyList()
        private set

    internal var clickListener: EPGClickListener? = null
        private set

    private var playerHandler: PlayerHandler? = null
    private var appGlobalSettings: AppGlobalSettings? = null
    private var remindersList: MutableList<Long>? = null
    private var epgPresenterAdapter: EpgPresenterAdapter? = null
    private var viewComponents: BaseEpgViewComponents? = null
    private var activity: WeakReference<Activity>? = null
    private val epgRefreshUtils = EpgRefreshUtils()

    /**
     * Sets the guide up: the EPG api's base url and language, the labels it shows, the ids of the
     * reminders set, the app's settings and the interceptors of its requests.
     */
    fun init(
        context: Context,
        baseUrl: String?,
        language: String?,
        yesterday: String,
        today: String,
        tomorrow: String,
        allChannels: String,
        addReminder: String,
        removeReminder: String,
        bell: String,
        bellSlash: String,
        watch: String,
        info: String,
        onNow: String,
        favourites: String,
        favouritesEmpty: String,
        favouritesFull: String,
        reminders: MutableList<Long>,
        appGlobalSettings: AppGlobalSettings,
        interceptors: List<Interceptor>
    ) {
        AppContext = context.applicationContext
        this.baseUrl = baseUrl
        language?.let { Constants.LANG = it }
        Constants.YESTERDAY = yesterday
        Constants.TODAY = today
        Constants.TOMORROW = tomorrow
        Constants.ALL_CHANNELS = allChannels
        Constants.ADD_REMINDER = addReminder
        Constants.REMOVE_REMINDER = removeReminder
        Constants.BELL = bell
        Constants.BELL_SLASH = bellSlash
        Constants.WATCH_BUTTON_LABEL = watch
        Constants.INFO_LABEL = info
        Constants.ON_NOW = onNow
        Constants.FAVOURITES = favourites
        Constants.FAVOURITES_EMTPY = favouritesEmpty
        Constants.FAVOURITES_FULL = favouritesFull
        remindersList = reminders
        this.appGlobalSettings = appGlobalSettings
        this.interceptors = interceptors
    }

    fun getAppGlobalSettings(): AppGlobalSettings = appGlobalSettings!!

    fun getEpgPresenterAdapter(): EpgPresenterAdapter = epgPresenterAdapter!!

    fun setEpgPresenterAdapter(epgPresenterAdapter: EpgPresenterAdapter) {
        this.epgPresenterAdapter = epgPresenterAdapter
    }

    /**
     * The ids of the reminders set; the app adds and removes them.
     */
    fun getRemindersList(): MutableList<Long>? = remindersList

    /**
     * The guide's view for the layout type ("EPGA", the default, or "EPGB"), on a tablet when the
     * app's settings say so.
     */
    fun inflateView(activity: Activity?, layoutType: String?): EpgViewComponents {
        onDetach()
        this.activity = WeakReference(activity)
        val epgType = EpgViewComponents.EpgType.values().firstOrNull {
            it.name.equals(layoutType?.replace("_", ""), ignoreCase = true)
        } ?: EpgViewComponents.EpgType.EPGA
        return EpgViewComponents.createEpgViewComponents(activity, getAppGlobalSettings().isTablet(), epgType).also {
            viewComponents = it as BaseEpgViewComponents
        }
    }

    /**
     * Loads the guide of the day shown (today at first) into the view.
     */
    fun initEpgViewModel(activity: Activity?) {
        viewComponents?.epgViewModel?.loadEpg()
    }

    fun setClickListener(clickListener: EPGClickListener) {
        this.clickListener = clickListener
        playerHandler = clickListener as? PlayerHandler
    }

    /**
     * The preview player: the expanded row's when the guide expands into a video, else the one at
     * the top of the guide.
     */
    fun getPlayerView(): MultiPlayerView? = viewComponents?.previewPlayerView

    fun isPlayerViewVisible(): Boolean = getPlayerView()?.visibility == View.VISIBLE

    /**
     * The channels shown.
     */
    fun getChannelsList(): List<Content> =
        viewComponents?.epgViewModel?.epgProvider?.channelList?.map { it.content } ?: emptyList()

    fun getLayout(): Layout = viewComponents?.epgViewModel?.epgProvider?.layout ?: Layout()

    /**
     * Tells the guide that the channel has been added to or removed from the favourites.
     */
    fun updateFavourite(assetId: Long, isFavourite: Boolean) {
        viewComponents?.onFavouriteUpdated(assetId, isFavourite)
    }

    fun onPause() {
        viewComponents?.onPause()
    }

    fun onResume() {
        viewComponents?.onResume()
    }

    /**
     * Lets the guide's view, its requests and timers go.
     */
    fun onDetach() {
        epgRefreshUtils.onDetach()
        viewComponents?.onDetach()
        viewComponents = null
    }

    /**
     * A new guide is shown: its first programme on now becomes the selection.
     */
    internal fun onGuideShown(epgProvider: EPGProvider) {
        val viewModel = viewComponents?.epgViewModel ?: return
        val current = epgProvider.events.asSequence().flatten().firstOrNull { it.isCurrent }
            ?: return
        val channel = current.epgChannel.content
        viewModel.select(channel, current.scheduleData)
        clickListener?.onVideoPlayed(channel, current.scheduleData, null)
        startNextProgramCheck(channel, viewModel.selectedDate, true)
    }

    internal fun onDateClicked(date: LocalDateTime) {
        clickListener?.onDateClicked(date)
    }

    internal fun onGenreClicked(genre: Genre) {
        clickListener?.onGenreClicked(genre)
    }

    internal fun onSettingsClicked() {
        clickListener?.onSettingsClicked()
    }

    internal fun onExpandPlayerClicked() {
        val viewModel = viewComponents?.epgViewModel ?: return
        val channel = viewModel.selectedChannel ?: return
        val schedule = viewModel.selectedSchedule ?: return
        SharedPref.getInstance(AppContext).setLastChannelIDFromFullScreenPlayer(channel.id)
        clickListener?.onExpandPlayerClicked(channel, schedule)
    }

    /**
     * Adds the selected channel to the favourites or removes it.
     */
    internal fun onFavouriteIconClicked() {
        viewComponents?.epgViewModel?.selectedChannel?.let { toggleFavourite(it.id) }
    }

    private fun toggleFavourite(channelId: Long) {
        val presenterAdapter = getEpgPresenterAdapter()
        presenterAdapter.toggleFavorites(channelId) { isFavourite ->
            presenterAdapter.epgViewAdapter.updateFavourite(channelId, isFavourite)
        }
    }

    private fun startNextProgramCheck(channel: Content, date: LocalDateTime, isFromDate: Boolean) {
        epgRefreshUtils.startNextProgramCheck(date, channel, channel.scheduling, isFromDate,
            object : EpgRefreshUtils.RefreshContents {
                override fun onRefresh(content: Content?, isFromDate: Boolean) {
                    content ?: return
                    val current = content.scheduling.firstOrNull { DateUtils.isScheduleActive(it) } ?: return
                    viewComponents?.epgViewModel?.select(content, current)
                    clickListener?.onVideoPlayed(content, current, null, true, false)
                }
            })
    }

    private fun showDetails(channel: Content, schedule: ScheduleData) {
        val fragmentActivity = activity?.get() as? FragmentActivity ?: return
        EpgDetailsDialogFragment.getInstance(channel, schedule).apply {
            setListener(object : IAlertDlgListener {
                override fun onAlertFinished(isWatch: Boolean) {
                    if (isWatch) {
                        SharedPref.getInstance(AppContext).setLastChannelIDFromFullScreenPlayer(channel.id)
                        clickListener?.onWatchNowClicked(channel, schedule)
                    } else {
                        clickListener?.onReminderClicked(channel, schedule)
                    }
                }
            })
        }.show(fragmentActivity.supportFragmentManager, DETAILS_TAG)
    }

    /**
     * Hears the guide's grid.
     */
    internal val gridListener = object : se.melravel.tvepg.epg.EPGClickListener {

        override fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: EPGEvent, isCollapse: Boolean) {
            val viewModel = viewComponents?.epgViewModel ?: return
            val schedule = epgEvent.scheduleData ?: return
            val channel = epgEvent.epgChannel.content
            viewModel.select(channel, schedule)
            viewComponents?.refreshFavouriteIcon()
            clickListener?.onScheduleClicked(channel, schedule)
            startNextProgramCheck(channel, viewModel.selectedDate, false)
            if (isCollapse) playerHandler?.pausePlayer()
            if (viewComponents?.isTabletGrid == false) showDetails(channel, schedule)
        }

        override fun onPlayClicked() {
            val viewModel = viewComponents?.epgViewModel ?: return
            val channel = viewModel.selectedChannel ?: return
            val schedule = viewModel.selectedSchedule ?: return
            SharedPref.getInstance(AppContext).setLastChannelIDFromFullScreenPlayer(channel.id)
            clickListener?.onPlayNowClicked(channel, schedule)
        }

        override fun onFavoritesClicked(channelId: Long) {
            toggleFavourite(channelId)
        }

        override fun onRemindersClicked() {
            val viewModel = viewComponents?.epgViewModel ?: return
            val channel = viewModel.selectedChannel ?: return
            val schedule = viewModel.selectedSchedule ?: return
            clickListener?.onReminderClicked(channel, schedule)
        }
    }

    private const val DETAILS_TAG = "EpgDetailsDialogFragment"

    /**
     * What the guide tells the app.
     */
    interface EPGClickListener {
        /** The programme selected when the guide is shown. */
        fun onVideoPlayed(channel: Content, scheduleData: ScheduleData, url: String?)

        /** The selected channel's next programme has started; toShow asks for the full player. */
        fun onVideoPlayed(channel: Content, scheduleData: ScheduleData, url: String?, startPreview: Boolean, toShow: Boolean)

        fun onScheduleClicked(channel: Content, scheduleData: ScheduleData)

        /** The expanded row's Watch. */
        fun onPlayNowClicked(channel: Content, scheduleData: ScheduleData)

        /** The details dialog's Watch. */
        fun onWatchNowClicked(channel: Content, scheduleData: ScheduleData)

        fun onReminderClicked(channel: Content, scheduleData: ScheduleData)

        fun onExpandPlayerClicked(channel: Content, scheduleData: ScheduleData)

        fun onSettingsClicked()

        fun onGenreClicked(genre: Genre)

        fun onChannelClicked(channel: Content)

        fun onDateClicked(localDateTime: LocalDateTime)

        /** While the guide of a day loads. */
        fun showLoading(showLoading: Boolean)

        /** A day's guide could not be loaded. */
        fun showError()
    }

    /**
     * The app's preview player, as the guide drives it.
     */
    interface PlayerHandler {
        /** The expanded row that held the preview has collapsed. */
        fun pausePlayer()
    }
}
