/*
 * Runs live-TV playback in a fragment that puts its host activity into a full-screen, landscape,
 * toolbar-free state while resumed, then restores the saved elevation, system-UI flags and colours
 * when paused. onCreate reads the arguments and builds the LiveTvPresenter and a
 * BookmarksObserver. onResume initialises the MultiPlayerView, sometimes behind a wifi-only alert,
 * and onPause pauses and destroys it. A channel change moves from the presenter's onEntitlements
 * through the wifi check and handleParental into the subclass's onPinCheck. One Handler runs both
 * the delayed landscape switch and a hide-controls timer whose runnable a subclass supplies.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.accessibility.AccessibilityManager
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.Disposable

import java.util.ArrayList

import org.parceler.Parcels

import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LiveTvDChannelAdapter
import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.callbacks.LoadingCallback
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.epg.NotificationsAlarmReceiver
import uk.brinerix.template.mvp.liveplayer.LivePlayerFragment.Companion.goFullScreen
import uk.brinerix.template.mvp.livetv.LiveTvPresenter
import uk.brinerix.template.mvp.livetv.LiveTvView
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

/**
 * The player and presenter callbacks with no use here are left empty, so a subclass overrides only
 * the ones it needs; the channel list, layout, control visibility and content display are
 * abstract.
 */
abstract class BaseLivePlayerFragment : AppVideoFeaturesFragment(), PlayerFirebaseAnalyticsDataView, LiveTvView,
    OnClickListener, Bookmarkable, LiveTvDChannelAdapter.OnLiveDChannelItemClickListener, OnItemClickedListener,
    OnLoadMoreListener {
    /**
     * Unwrapped from the ARG_OPTION argument; on each resume its id reselects the matching entry
     * in the activity's menu.
     */
    protected var menuOption: Options? = null
    protected var activityCallbacks: ActivityCallbacks? = null
    /**
     * Both values are captured in onCreate, before onResume overwrites them, and onPause writes
     * them back.
     */
    protected var previousElevation: Float = 0f
    protected var previousUiVisibility: Int = 0
    /**
     * Copy of hideControlsRunnable taken in onResume; the timer methods read only this copy, so
     * before the first resume they post and cancel nothing.
     */
    protected var _hideControlsRunnable: Runnable? = null
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null

    private var toast: Toast? = null
    @JvmField
    protected var popupWindow: PopupWindow = PopupWindow()
    /**
     * True from the moment the wifi alert is shown until either of its buttons is pressed.
     */
    protected var isShowingWifiPopup = false

    @JvmField
    protected var presenter: LiveTvPresenter? = null

    @JvmField
    protected var epgData: EpgResponse.Data? = null
    @JvmField
    protected var onNowData: EpgResponse.Data? = null

    @JvmField
    protected var channelId: Int = 0

    /**
     * Created in onStart and disposed and cleared in onStop, so each start gets a fresh
     * subscription.
     */
    protected var uiHandler: Disposable? = null
    protected var controlsHandler = Handler()
    /**
     * 3 * 1000 = 3000 ms by default; onCreate raises it to 60000 ms when touch exploration is on.
     */
    protected var controlsTimeout: Long = 3 * ONE_SECOND
    private val landscapeRunnable = Runnable {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
    @JvmField
    protected var nextChannelId: Int = -1

    @JvmField
    protected var _currentChannel: Contents? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so fragments hosted by the same activity share one instance.
        cdrAnalyticsViewModel = activity?.let { ViewModelProvider(it).get(CrossDeviceResumeAnalyticsViewModel::class.java) }
        val bundle = arguments
        if (bundle != null) {
            menuOption = Parcels.unwrap(bundle.getParcelable("ARG_OPTION"))
            channelId = bundle.getInt("ARG_CHANNEL", -2)
        }
        previousElevation = activity?.findViewById<View>(R.id.app_bar_layout)?.elevation ?: 0f
        // Falls back to -1 when the activity or its window is missing; onPause writes the value
        // back unchanged.
        previousUiVisibility = activity?.window?.decorView?.systemUiVisibility ?: -1
        activityCallbacks = activity as? ActivityCallbacks
        presenter = LiveTvPresenter(this, CmsRepositoryImpl())
        val manager = activity?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // With touch exploration enabled this gives 60 * 1000 = 60000 ms, so spoken feedback has
        // time before the controls hide; otherwise 3000 ms.
        controlsTimeout = (if (manager != null && manager.isTouchExplorationEnabled) 60 else 3) * ONE_SECOND

        // Kept in a field so that the observer property can hand it to the Bookmarkable default
        // methods.
        val bookmarksObserver = BookmarksObserver(lifecycle, presenter as BasePresenter, true, false)
        lifecycle.addObserver(bookmarksObserver)
        this.bookmarksObserver = bookmarksObserver
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        goFullScreen(activity)
    }

    override fun onResume() {
        super.onResume()
        // Snapshots the subclass's runnable so that restartControlsTimer and cancelControlsTimer
        // always act on the same instance.
        _hideControlsRunnable = hideControlsRunnable
        if (activity != null) {
            // In picture-in-picture mode the activity chrome and the player are left as they are,
            // so playback carries on undisturbed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInPictureInPictureMode == true) {
                return
            }
            // Landscape is forced only after a 2-second delay (2 * 1000 ms). This callback is
            // removed in onPause.
            controlsHandler.postDelayed(landscapeRunnable, ONE_SECOND.toLong() * 2)
            // Enables onCreateOptionsMenu, which hides search, and onOptionsItemSelected, which
            // turns any item into back.
            setHasOptionsMenu(true)
            // A near-zero elevation removes the bar's shadow over the video; onPause puts back the
            // value saved in onCreate.
            activity?.findViewById<View>(R.id.app_bar_layout)?.elevation = 0.1f
            val color = resources.getColor(R.color.transparent)
            activity?.findViewById<View>(R.id.toolbar)?.setBackgroundColor(color)
            activity?.findViewById<View>(R.id.app_bar_layout)?.setBackgroundColor(color)
            val supportActionBar = (activity as? AppCompatActivity)?.supportActionBar
            if (supportActionBar != null) {
                supportActionBar.hide()
                supportActionBar.setBackgroundDrawable(ColorDrawable(color))
            }
            // Toolbar taps go to the subclass's onClick.
            activity?.findViewById<View>(R.id.toolbar)?.setOnClickListener(this)
            activityCallbacks?.setToolbarTitle(null, null, false, false, null)
            goFullScreen(activity)
            val option = menuOption
            if (option != null) {
                activityCallbacks?.selectMenu(option.id)
            }

            // With wifi-only enabled and no wifi, the player is not initialised here; the alert's
            // positive action initialises and resumes playerView.
            if (SharedPreferencesUtils.isWifiOnly() && !AppUtils.isConnectedToWifi()) {
                displayWifiOnlyAlert(activity, OnClickListener {
                    initPlayer()
                    playerView?.resume()
                })
            } else {
                initPlayer()
                playerView?.resume()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (uiHandler == null) {
            // Only creates one when none exists, so a repeated onStart without onStop never leaks
            // a second subscription.
            uiHandler = getUpdateUiDisposable()
        }
    }

    override fun onStop() {
        super.onStop()
        uiHandler?.let {
            if (!it.isDisposed) {
                uiHandler?.dispose()
            }
            uiHandler = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Passes true to toggleUiVisibility and then cancels the hide timer, so no hide callback
        // fires after the pause.
        showHideControllers(true)
        cancelControlsTimer()
        // Drops the pending landscape switch if the fragment pauses within the 2-second delay.
        controlsHandler.removeCallbacks(landscapeRunnable)
        activity?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && it.isInPictureInPictureMode) {
                return
            }
            // Tablets return to sensor landscape and phones to sensor portrait.
            it.requestedOrientation =
                if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            val color = resources.getColor(R.color.mainColor)
            it.findViewById<View>(R.id.toolbar)?.setBackgroundColor(color)
            it.findViewById<View>(R.id.app_bar_layout)?.setBackgroundColor(color)

            (it as? AppCompatActivity)?.supportActionBar?.apply {
                setBackgroundDrawable(ColorDrawable(color))
                // String?.equals with ignoreCase is false for null, so when settings are missing
                // the action bar is shown again.
                if (presenter?.appSettings?.menuOrientation.equals("home_c", ignoreCase = true)) {
                    setDisplayShowHomeEnabled(false)
                    setDisplayHomeAsUpEnabled(false)
                } else {
                    show()
                }
            }

            it.window?.decorView?.systemUiVisibility = previousUiVisibility
            it.findViewById<View>(R.id.app_bar_layout)?.elevation = previousElevation

            // The player is torn down on every pause outside picture-in-picture; the next onResume
            // rebuilds it through initPlayer.
            playerView?.pause()
            playerView?.destroy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
        cancelControlsTimer()
        playerView?.destroy()
        // The target fragment gets the current channel id, which is null when none is set, with
        // RESULT_OK, and the call goes straight to its onActivityResult.
        val intent = Intent()
        intent.putExtra("ARG_REQUEST_DATA", _currentChannel?.id)
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val item = menu.findItem(R.id.search)
        if (item != null) {
            // MenuItem content descriptions exist only from API 26, so older devices just hide the
            // item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                item.contentDescription = getString(R.string.appium_all_views_search_icon)
            }
            item.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, up navigation included, is treated as back; false lets other handlers
        // see the item too.
        activity?.onBackPressed()
        return false
    }

    @JvmField
    protected var playerView: MultiPlayerView? = null

    /**
     * Used to resolve nextChannelId in onEntitlements and to compute currentContentPosition.
     */
    protected abstract val channelList: List<Contents>

    /**
     * By default the positive button resumes the player and the negative one does nothing; passing
     * null leaves that button only to close the dialog.
     */
    private fun displayWifiOnlyAlert(
        context: Context?,
        positiveClickListener: OnClickListener? = OnClickListener { playerView?.resume() },
        negativeClickListener: OnClickListener? = OnClickListener {}
    ) {
        isShowingWifiPopup = true
        // Every text is passed through presenter.loadString using a resource string as the key, so
        // it becomes an empty value when the presenter is null.
        PopupUtils.displayAlertDialog(context,
            presenter?.loadString(context?.resources?.getString(R.string.wifi_only_key)),
            presenter?.loadString(context?.resources?.getString(R.string.wifi_only_error)),
            presenter?.loadString(context?.resources?.getString(R.string.continue_watching)),
            presenter?.loadString(context?.resources?.getString(R.string.back)),
            OnClickListener {
                // Both wrappers clear the flag before they delegate, so it resets even when the
                // caller passes a null listener.
                isShowingWifiPopup = false
                positiveClickListener?.onClick(it)
            },
            OnClickListener {
                isShowingWifiPopup = false
                negativeClickListener?.onClick(it)
            }, true)
        // Re-applies full screen, since showing the dialog can bring the system bars back.
        goFullScreen(activity)
    }

    protected abstract fun getUpdateUiDisposable(): Disposable?

    protected fun displayPinPopup() {
        // Dismisses any earlier popup before the reference is replaced, so only one pin popup
        // stays live.
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }

        popupWindow = PopupUtils.displayInsertPinPopup(
            activity,
            loadStringFromId(R.string.insert_pin_key),
            loadStringFromId(R.string.pin_key),
            loadStringFromId(R.string.confirm),
            loadStringFromId(R.string.cancel),
            loadStringFromId(R.string.pin_length_wrong_key),
            object : PopupUtils.ParentalPinPopupCallbacks {
                // The presenter checks the entered pin.
                override fun onPinInserted(pin: String) {
                    presenter?.checkParentalPin(pin)
                }

                override fun onPopupDismiss() {
                    // Closing the popup without a pin leaves the player through back navigation.
                    activity?.onBackPressed()
                }
            },
            ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(
                PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(context)
            )
        )
        goFullScreen(activity)
    }

    @JvmField
    protected var recyclerOnScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Forwards every scroll event to the subclass.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            onRecyclerScrolled()
        }
    }

    protected abstract val hideControlsRunnable: Runnable?
    protected abstract fun onRecyclerScrolled()
    protected fun restartControlsTimer() {
        // Cancelling first leaves at most one pending hide, so each call pushes the hide back by
        // the full controlsTimeout, e.g. 3000 ms from now.
        cancelControlsTimer()

        _hideControlsRunnable?.let { controlsHandler.postDelayed(it, controlsTimeout) }
    }

    protected fun cancelControlsTimer() {
        _hideControlsRunnable?.let { controlsHandler.removeCallbacks(it) }
    }

    protected fun showHideControllers(hide: Boolean) {
        toggleUiVisibility(hide)
    }

    protected abstract fun toggleUiVisibility(hide: Boolean)

    protected fun loadStringFromId(stringId: Int): String {
        // Gives an empty string when the presenter is null.
        return presenter?.loadString(getString(stringId)) ?: ""
    }

    protected fun showToastMessage(message: String?) {
        // Cancels the previous toast so that a new message replaces it at once instead of queueing
        // behind it.
        toast?.cancel()
        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast?.show()
    }

    protected fun initPlayer() {
        // Does nothing until a subclass has assigned playerView; the forensic value is handed to
        // the view model before the view is created.
        playerView?.apply {
            cdrAnalyticsViewModel?.setForensicWMT(presenter?.forensicWMT)
            createPlayerView(this@BaseLivePlayerFragment, this@BaseLivePlayerFragment, playerFirebaseAnalyticsData)
        }
    }

    /**
     * Free-to-play channels, a null channel, inactive parental controls or a setting id of 0 all
     * go straight to onPinCheck(true, null).
     */
    private fun handleParental(currentChannel: Contents?) {
        val presenter = presenter
        var parentalControl = false
        if (currentChannel != null && !currentChannel.isFreeToPlay && presenter != null && presenter.hasParentalControlsActive()) {
            val isSettingZero = presenter.userInfo?.parentalControls?.setting?.id == 0
            if (!isSettingZero) {
                val setting = presenter.userInfo?.parentalControls?.setting
                // The first rating for the user's country decides; without one the pin is required
                parentalControl = true
                for (rating in currentChannel.ageRating) {
                    if (rating.countryCode == setting?.countryCode) {
                        // Example: the setting is level 12 for a country and the channel's rating
                        // for that country is 15, so 15 > 12 and the pin popup shows unless a pin
                        // was already entered; with a rating of 12 the check passes.
                        parentalControl = rating.level > (setting?.level ?: -1)
                        break
                    }
                }
                if (parentalControl && !AppUtils.hasInsertedParentalPin()) {
                    displayPinPopup()
                    return
                }
            }
        }
        onPinCheck(true, null)
    }

    override fun onPlayerInitialized() {
        // Reports a player start tagged with the live-player source.
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.LIVE_PLAYER, "com.example.app"))
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        displayLoading(false)
        // The hide countdown starts only once playback is ready, so the controls stay visible
        // while loading.
        restartControlsTimer()
        goFullScreen(activity)
    }

    override fun onVideoEnded() {

    }

    override fun onBuffering() {
        displayLoading(true)
    }

    override fun onPlayerError(errorCode: String?) {
        // Errors are not shown; the player is simply asked to resume.
        playerView?.resume()
    }

    override fun onAdBreakStarted() {

    }

    override fun onAdBreakEnded() {

    }

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {

    }

    override fun onCastStreamLoading() {

    }

    override fun onCastStreamLoaded() {

    }

    override fun onCastSessionStarted() {

    }

    override fun onCastSessionEnded() {

    }

    override fun updateOptions(
        subtitlesOptions: ArrayList<VideoSettings>?,
        audioOptions: ArrayList<VideoSettings>?,
        videoOptions: ArrayList<VideoSettings>?
    ) {

    }

    override fun displayContent(data: EpgResponse.Data?) {
        // The single-argument form forwards to the abstract overload with no on-now data.
        displayContent(data, null)
    }

    protected abstract fun getPlayerLayout(): Layout?

    abstract override fun displayContent(epgData: EpgResponse.Data?, onNowData: EpgResponse.Data?)

    override fun displayLoadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, epgResponse: EpgResponse?) {

    }

    override fun displayNoContent() {

    }

    override fun displayNoMoreAssetsForPlaylist(playList: BasicWidget?) {
        // Builds the widget with an empty page, and the null next-page url on a GridCarousel stops
        // further paging.
        playList?.videoFeaturesView = this
        playList?.addItems(ArrayList())
        playList?.build()
        (playList as? GridCarousel)?.nextPageUrl = null
    }

    override fun displayPlaylistPage(playList: BasicWidget?, dto: Playlist?, nextPageUrl: String?) {
        // The widget gets the page's contents, and a GridCarousel keeps nextPageUrl so the next
        // loadMore can request it.
        playList?.videoFeaturesView = this
        playList?.addItems(dto?.contents)
        playList?.build()
        (playList as? GridCarousel)?.nextPageUrl = nextPageUrl
    }

    override fun onEntitlements(isEntitled: Boolean) {
        // When the user isn't entitled, loading stops and a localised toast is shown, with no
        // channel lookup.
        if (!isEntitled) {
            displayLoading(false)
            showToastMessage(loadStringFromId(R.string.not_entitled))
            return
        }
        val currentChannel = ListUtils.findFirstOrNull(channelList) { it.id == nextChannelId }
        if (SharedPreferencesUtils.isWifiOnly() && !AppUtils.isConnectedToWifi()) {
            displayLoading(false)
            // Only the alert's positive button continues to the parental check; a null negative
            // listener just closes it.
            displayWifiOnlyAlert(activity, OnClickListener { handleParental(currentChannel)}, null)
        } else {
            handleParental(currentChannel)
        }
    }

    abstract override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?)

    abstract override fun onPinCheck(isSuccess: Boolean, message: String?)

    override fun displayLoading(isLoading: Boolean) {
        // Loading state is forwarded only when the host activity implements LoadingCallback.
        if (activity == null || activity is LoadingCallback) {
            (activity as? LoadingCallback)?.setIsLoading(isLoading)
        }
    }

    override fun onError(error: Error?) {
        displayLoading(false)
        var message: String? = null
        // With a connection the error's own description or a default is shown; without one, the
        // localised no-internet text.
        if (AppUtils.hasInternet()) {
            message = error.getDescriptionOrDefault()
        } else {
            if (presenter != null) {
                message = presenter?.loadString(resources.getString(R.string.no_internet))
            }
        }
        showToastMessage(message)
    }

    override fun showTapToCast() {

    }

    override fun loadMore(playList: BasicWidget?, playListId: String?, nextPageUrl: String?) {
        // The presenter loads the page at nextPageUrl into the given widget; playListId is not
        // used.
        presenter?.loadMoreForPlaylist(playList, nextPageUrl)
    }

    abstract override fun onChannelItemClicked(content: Contents, position: Int)

    abstract override fun onClick(v: View)

    abstract override fun onItemClicked(playList: BasicWidget?, playListId: String?, position: Int, content: Contents?)

    override fun onNewAsset() {
        // Defers to Bookmarkable's default behaviour, which reaches the bookmarks observer through
        // the observer property.
        super<Bookmarkable>.onNewAsset()
    }

    override fun onAssetChanged() {
        super<Bookmarkable>.onAssetChanged()
    }

    override fun onReleaseStreamSession() {
        super<Bookmarkable>.onReleaseStreamSession()
    }

    override val observer: BookmarksObserver?
        get() = bookmarksObserver

    @JvmField
    protected var bookmarksObserver: BookmarksObserver? = null
    protected abstract val currentChannel: Contents?

    protected fun addReminderNotification(notification: ReminderNotification, baseNotificationAlarmReceiver: Intent?, alarmManager: AlarmManager?) {

        // A caller-supplied intent is reused with its existing target; otherwise the alarm is
        // aimed at NotificationsAlarmReceiver.
        val notificationIntent =
            baseNotificationAlarmReceiver ?: Intent(activity, NotificationsAlarmReceiver::class.java)
        notificationIntent.apply {
            putExtra("title", notification.title)
            putExtra("description", notification.description)
            putExtra("reminderId", notification.reminderId)
            putExtra("channelId", notification.channelId)
            putExtra("isLive", notification.isLive)
            putExtra("id", notification.id)
            putExtra("bitmap", notification.image)
        }

        // RTC_WAKEUP fires at the wall-clock startTimeMillis even if the device is asleep. The
        // request code is notification.id and FLAG_UPDATE_CURRENT is set, so a second reminder
        // with the same id and an equal intent overwrites the extras and replaces the earlier
        // alarm.
        alarmManager?.set(
            AlarmManager.RTC_WAKEUP,
            notification.startTimeMillis,
            PendingIntent.getBroadcast(
                activity,
                notification.id,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        // The reminder is recorded even when alarmManager is null and no alarm was set.
        presenter?.addReminder(notification)
    }

    /**
     * The index in channelList whose id matches the current channel's id.
     */
    protected val currentContentPosition get() = ListUtils.indexOf(channelList) {
        it.id == _currentChannel?.id
    }

    companion object {
        /**
         * Milliseconds; timing values in this class are multiples of it, e.g. 3 * ONE_SECOND =
         * 3000.
         */
        const val ONE_SECOND: Long = 1000
    }
}
