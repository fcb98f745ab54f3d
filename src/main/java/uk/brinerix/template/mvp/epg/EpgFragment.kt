/*
 * Shows a TV programme guide with an inline preview player, and starts live playback from it. A
 * guide click moves through parental-pin handling, a presenter entitlement check, a video-info
 * request and finally the preview player or the full-screen live player. Favourites load first,
 * and their arrival builds the guide view and copies the channel list into the host activity. The
 * fragment registers itself with the shared EPGManager as click listener and player handler and
 * drives the player it holds, so the order of init, resume, pause and destroy calls across the
 * lifecycle matters. Cast, loading and error states are shown through overlays on the same view.
 */
package uk.brinerix.template.mvp.epg

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.Collections

import kotlin.jvm.JvmStatic

import org.joda.time.LocalDateTime

import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.epgUtils.DateUtils
import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.Genre
import se.melravel.tvepg.model.ScheduleData
import se.melravel.tvepg.mvpAdapters.presenterAdapters.EpgPresenterAdapter
import se.melravel.tvepg.mvpAdapters.viewAdapters.EpgViewAdapter
import se.melravel.tvepg.viewComponents.EpgATabletViewComponents
import se.melravel.tvepg.viewComponents.EpgViewComponents

import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Image
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.liveplayer.LivePlayerActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.PlayerSettingsDialogFragment
import uk.brinerix.template.mvp.register.SelectSubscriptionPlansActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.ParentalPinUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils

/**
 * Receives guide clicks and player callbacks and answers the presenter's entitlement, pin,
 * video-info and favourites results. Several callbacks share the fields below, such as the current
 * channel, the canClickAgain flag and the play lambdas.
 */
class EpgFragment : BaseOptionsFragment(), PlayerFirebaseAnalyticsDataView, EpgView, EPGManager.EPGClickListener, Bookmarkable, PopupUtils.ParentalPinPopupFromEPGCallbacks, EPGManager.PlayerHandler {

    companion object {
        @JvmStatic
        fun newInstance(option: Options, layoutType: String?): EpgFragment {
            val bundle = Bundle()
            bundle.putInt(ARG_OPTION, option.id)
            bundle.putString(ARG_LAYOUT_TYPE, layoutType)
            val fragment = EpgFragment()
            fragment.arguments = bundle
            return fragment
        }

        val TAG: String = EpgFragment::class.java.simpleName

        private const val ARG_OPTION = "ARG_OPTION"
        private const val ARG_LAYOUT_TYPE = "ARG_LAYOUT_TYPE"

        /**
         * Request code passed when the full-screen live player is launched from the guide.
         */
        private const val EPG_REQUEST_CODE = 301
    }

    /**
     * Bookmark observer created in onCreateView; onVideoInfo moves it to the asset of the current
     * channel.
     */
    override var observer: BookmarksObserver? = null

    /**
     * Views inflated by EPGManager for the given layout type; most view updates below are skipped
     * while this is null.
     */
    private var viewContents: EpgViewComponents? = null

    // Toast instance to handle toast messages
    // and prevent stacking and overlapping
    private var toast: Toast? = null

    /**
     * The last selected channel; onResume uses it with scheduleData to retry a check that was not
     * entitled.
     */
    private var currentChannel: Content? = null
    /**
     * The channel selected before currentChannel; a click on the same channel id as this one is
     * ignored.
     */
    private var previousChannel: Content? = null

    /**
     * Programme of the last selection; set on selection and again when a preview entitlement
     * succeeds.
     */
    private var scheduleData: ScheduleData? = null

    private var videoInfo: VideoInfoResponse? = null
    private var playerType: String? = null
    private var playerLayout: Layout? = null
    /**
     * Created on first use and detached in onDestroy.
     */
    private val presenter: EpgPresenter by lazy { EpgPresenter(this, CmsRepositoryImpl()) }
    private var layoutType: String? = null

    /**
     * Result of the latest entitlement response; false makes onResume check the stored channel
     * again.
     */
    private var isEntitled: Boolean = false

    /**
     * Built only when the layout has a player view; onSettingsClicked shows it.
     */
    private var settingsDialogFragment: PlayerSettingsDialogFragment? = null

    /**
     * Error snackbar kept so that at most one is shown at a time and it can be dismissed in
     * onDestroy.
     */
    private var snackbar: Snackbar? = null

    /**
     * Activity-scoped view model used for cross-device-resume analytics and the forensic watermark
     * value.
     */
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null

    private val activityCallbacks: ActivityCallbacks? get() = (activity as? ActivityCallbacks)

    private val mainActivity: MainActivity? get() = activity as? MainActivity

    /**
     * Image shown when playback fails; onVideoInfo updates it after a successful play and
     * onPinCheck updates it after a successful pin.
     */
    private var lastImageUrl = "not empty"

    // Prevents handling multiple clicks that would start the player multiple times
    private var canClickAgain = true

    /**
     * Pin popup; replaced each time a new one is shown, so only one is open.
     */
    private var popupWindow = PopupWindow()

    /**
     * Favourites from the server; the guide adapter reads their ids from here.
     */
    private var favouritesList: MutableList<Contents> = arrayListOf()
    /**
     * True after the first local toggle, so later toggles keep working on the adapter's own id
     * list. Cleared when a new favourites list arrives.
     */
    private var pendingUpdatedFavouritesList: Boolean = false

    /**
     * Content from the latest video-info response; the analytics data reads it through a lambda,
     * so it always sees the latest value.
     */
    private var currentContent: Contents? = null

    /**
     * False after each resume; playVideo passes it to the play call and then sets it to true.
     */
    private var applyOnCastSession: Boolean = false

    /**
     * Shows loading, loads the menu options (-1 when the argument is missing) and requests
     * favourites. It installs the favourites adapter and the bookmark observer. The guide itself
     * is built later, in onFavouritesReceived.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        layoutType = arguments?.getString(ARG_LAYOUT_TYPE, "")
        viewContents = EPGManager.inflateView(activity, layoutType)
        // The view model is scoped to the activity, so it is shared with other fragments of the
        // same activity.
        cdrAnalyticsViewModel = activity?.let { ViewModelProvider(it).get(CrossDeviceResumeAnalyticsViewModel::class.java) }
        // Show loading
        displayLoading(true)
        menuOptions = presenter.getOption(arguments?.getInt(ARG_OPTION) ?: -1)
        presenter.loadFavourites()
        // Adapter through which the guide library reads and toggles favourites; updates from the
        // guide are forwarded to EPGManager.updateFavourite.
        val epgPresenterAdapter = object : EpgPresenterAdapter(
            EpgViewAdapter { assetId, isAddedToFavorite ->  EPGManager.updateFavourite(assetId, isAddedToFavorite)}) {

            var favouritesIDList: MutableList<Long> = arrayListOf()

            // Ids come from favouritesList, so they reflect the last server response and not
            // toggles made since.
            override fun getFavouritesIDs(): List<Long> {
                return favouritesList.map {
                    it.id.toLong()
                }.toMutableList()
            }

            // Toggles an asset against a local copy of the favourite ids and tells the presenter
            // and the caller. For example, with favourites [5, 7], toggling 7 removes it, calls
            // removeFavourite(7) and reports false. Toggling 9 next reuses the same list, adds 9
            // and reports true.
            override fun toggleFavorites(assetId: Long, onChangeFavourites : ((isFavourite : Boolean) -> Unit)) {
                // Only take the favourites ids once; reuse the list for the following favourites updates
                favouritesIDList = if (pendingUpdatedFavouritesList) {
                    favouritesIDList
                } else {
                    getFavouritesIDs().toMutableList()
                }
                pendingUpdatedFavouritesList = true

                // If the item is not contained in the list it has to be added
                if (!favouritesIDList.contains(assetId)) {
                            favouritesIDList.add(assetId)

                            // Now we have to call the server to send the updates
                            presenter.setFavourite(assetId)
                            onChangeFavourites.invoke(true)
                        } else {

                            // Otherwise it has to be removed
                            favouritesIDList.remove(assetId)

                            // Now we have to call the server to send the updates
                            presenter.removeFavourite(assetId)
                            onChangeFavourites.invoke(false)
                        }

            }
        }

        // Must be set before the guide view is built, because the guide asks this adapter for
        // favourite ids.
        EPGManager.setEpgPresenterAdapter(epgPresenterAdapter)
        // Player events
        val bookmarksObserver = BookmarksObserver(lifecycle, presenter, true, false)
        // Exposed through the Bookmarkable property and tied to the fragment lifecycle.
        observer = bookmarksObserver
        lifecycle.addObserver(bookmarksObserver)

        return viewContents?.rootView
    }

    /**
     * Runs each time favourites arrive: it prepares the guide view model, the settings dialog and
     * the player. It also subscribes to the guide provider so the host activity's channel list
     * mirrors the guide's channels.
     */
    private fun initEpgView() {
        EPGManager.initEpgViewModel(activity)

        settingsDialogFragment = if (viewContents?.playerView != null) {
            PlayerSettingsDialogFragment.newInstance(viewContents!!.playerView!!)
        } else null

        viewContents?.settingsBt?.let {
            // The settings button is shown only when the expand control is visible and the dialog
            // reports closed captioning as enabled.
            val isVisible = viewContents?.expandPlayerTv?.visibility == View.VISIBLE &&
                    settingsDialogFragment?.isClosedCaptioningEnabled == true
            it.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        initPlayer()

        // Fills the main activity channel list with the loaded channels
        getEpgProviderObserver()?.map { epgProvider ->
            try {
                // Channels are taken only from the first widget of the first block of the result.
                val widget = epgProvider.result?.data?.blocks?.firstOrNull()?.widgets?.firstOrNull()
                // The list is cleared before it is refilled, so each emission replaces the
                // previous channels instead of appending to them.
                mainActivity?.channelList?.clear()
                (widget?.playlist?.contents ?: emptyList()).forEach { content ->
                    val channel = Contents.createContents(content)
                    // When the host is not a MainActivity, nothing is added for this item.
                    mainActivity?.channelList?.add(channel) ?: return@forEach
                }
            } catch (e: Exception) {
            }

            // The provider is passed on unchanged; any exception while copying is caught, so it
            // does not end the subscription.
            epgProvider
        }?.subscribe()
    }

    /**
     * Releases the presenter and the shared EPGManager state. It destroys the player only if its
     * view was created, and dismisses a visible error snackbar.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
        EPGManager.onDetach()
        val playerView = EPGManager.getPlayerView()
        if (playerView?.isPlayerViewCreated == true) {
            EPGManager.getPlayerView()?.destroy()
        }
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    override fun onReleaseStreamSession() {
        // Uses the Bookmarkable implementation directly.
        super<Bookmarkable>.onReleaseStreamSession()
    }

    /**
     * Reopens clicks so a new selection works after returning, and pauses the preview.
     */
    override fun onPause() {
        canClickAgain = true
        super.onPause()
        EPGManager.onPause()
        pausePlayer()
    }

    /**
     * Built lazily, on first access, for live playback; the content supplier is a lambda so it
     * reads currentContent at the time of use.
     */
    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(FirebaseAnalyticsDataFactory.PlayerType.LIVE, { currentContent }, EPGManager.getPlayerView())
    }

    /**
     * Resets the cast flag and the click guard, and restores the toolbar. It recreates or resumes
     * the player, becomes the guide's click listener again, and retries an entitlement check that
     * failed before.
     */
    override fun onResume() {
        applyOnCastSession = false

        canClickAgain = true

        super.onResume()
        // Inherited flag; goToPlayer clears it again before it opens the live player.
        resetHasInsertedParentalPinOnResume = true

        EPGManager.onResume()
        activityCallbacks?.selectMenu(menuOptions?.id ?: -1)

        val logoUrl = presenter.appSettings?.logoImage?.url
        // With a screen configuration, the title shows only when showScreenTitle is 1; otherwise
        // the app-wide setting decides.
        if (menuOptions?.screen != null) {
            val showTitleOnToolbar = menuOptions?.screen?.layout?.showScreenTitle == 1
            activityCallbacks?.setToolbarTitle(menuOptions?.name, logoUrl, presenter.showLogoNavigation(), showTitleOnToolbar, getString(R.string.appium_epg_page_title))
        } else {
            activityCallbacks?.setToolbarTitle(menuOptions?.name, logoUrl, presenter.showLogoNavigation(), App.showTitleOnScreen, getString(R.string.appium_epg_page_title))
        }

        initPlayer()
        EPGManager.getPlayerView()?.takeIf { view ->
            view.isPlayerViewCreated
        }?.resume()

        // Listens to the EPG clicks
        EPGManager.setClickListener(this)
        // Checks if current content is entitled
        checkEntitlementsForContentNotEntitled()
    }

    /*
    * Checks if current content had a previous attempt, and wasn't entitled
    * */
    private fun checkEntitlementsForContentNotEntitled() {
        val channel = currentChannel
        val schedule = scheduleData

        if (channel == null || schedule == null || isEntitled) return
        // Pause player
        pausePlayer()
        // Checks entitlements
        checkEntitlements(channel, schedule, false)
    }

    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
    }

    /**
     * Any presenter error reopens clicks and is shown as a stream error.
     */
    override fun onError(error: uk.brinerix.template.models.dto.Error?) {
        canClickAgain = true
        onPlayerError(null)
    }

    /**
     * Only SIGN_IN and SUBSCRIBE show a popup; any other type, including null, only hides loading.
     */
    override fun showEntitlePopup(type: PopupUtils.PopupPlaybackType?) {
        displayLoading(false)
        when (type) {
            PopupUtils.PopupPlaybackType.SIGN_IN -> {
                PopupUtils.showPopupPlaybackUnavailable(context, PopupUtils.PopupPlaybackType.SIGN_IN, object : PopupUtils.PlaybackUnavailableCallbacks {
                    override fun onAccept() {
                        startLoginActivity()
                    }

                    override fun onCancel() {
                        // Empty
                    }
                })
            }
            PopupUtils.PopupPlaybackType.SUBSCRIBE -> {
                PopupUtils.showPopupPlaybackUnavailable(context, PopupUtils.PopupPlaybackType.SUBSCRIBE, object : PopupUtils.PlaybackUnavailableCallbacks {
                    override fun onAccept() {
                        startSubscribeFlow()
                    }

                    override fun onCancel() {
                        // Empty
                    }
                })
            }
            else -> {
                // Empty
            }
        }
    }

    fun startSubscribeFlow(){
        activity?.let {
            SelectSubscriptionPlansActivity.startActivityForResult(it, false)
        }
    }

    /**
     * Opens the OAuth screen when OAuth is configured, and the regular login screen otherwise,
     * with request code 20.
     */
    fun startLoginActivity() {
        // Login flow (first check if OAuth is used or regular login)
        val intent = Intent(context, LoginActivity::class.java)
        val useOAuth = OAuthEmptyActivity.presentOAuth()
        val loginIntent = if(useOAuth) Intent(context, OAuthEmptyActivity::class.java) else intent
        startActivityForResult(loginIntent, 20)
    }

    /**
     * When entitled, a preview request (goToPlayer false) passes through the parental check first.
     * If handleParental returns true this method stops, and the parental callbacks, which lead to
     * onPinCheck, continue to the player or the stream. When not entitled, clicks reopen and a
     * logged-in, non-anonymous user gets the subscribe dialog; everyone else gets the sign-in
     * popup.
     */
    override fun onEntitlementsResponse(isEntitled: Boolean, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean) {
        displayLoading(false)
        this@EpgFragment.isEntitled = isEntitled

        if (isEntitled) {
            // Requests with goToPlayer true are not checked here, because onWatchNowClicked and
            // onPlayNowClicked run the parental check before asking for entitlements.
            if (!goToPlayer && handleParental(channel, scheduleData, goToPlayer)) return
            this@EpgFragment.scheduleData = scheduleData
            if (goToPlayer) {
                goToPlayer(channel)
            } else {
                getVideoStream(channel)
            }
        } else {
            canClickAgain = true
            if (presenter.isUserLoggedIn() && !presenter.isAnonymousUser()) {
                displayPlaybackErrorSubscribe()
            } else {
                // Display sign in popup
                PopupUtils.showPopupPlaybackUnavailable(context, PopupUtils.PopupPlaybackType.SIGN_IN, object : PopupUtils.PlaybackUnavailableCallbacks {
                    override fun onAccept() {
                        startLoginActivity()
                    }

                    override fun onCancel() {
                        // Empty
                    }
                })
            }
            // The channel's image is still shown in the preview area when playback is refused.
            showHideExpandIcon(true, channel)
        }
    }

    private fun displayPlaybackErrorSubscribe() {
        // mPopupWindow is inherited; a new dialog is created only when none is showing, so
        // repeated refusals do not stack dialogs.
        if (!mPopupWindow.isShowing)
            mPopupWindow = PopupUtils.displayAlertDialog(
                context,
                context.loadStringOrEmpty(R.string.details_playback_unavailable_subscribe_title),
                context.loadStringOrEmpty(R.string.not_entitled),
                context.loadStringOrEmpty(R.string.detail_playback_unavailable_subscribe),
                context.loadStringOrEmpty(R.string.btn_close),
                { startSubscribeFlow() },
                null,
                true
            )
    }

    /**
     * Replaces any open pin popup. It returns early when the fragment is detached, since the popup
     * needs the activity. The pin entered comes back through onPinInserted.
     */
    private fun displayPinPopup(channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean) {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
        if (activity == null || !isAdded) {
            return
        }
        popupWindow = activity?.run {
            PopupUtils.displayInsertPinPopupFromEPG(
                this,
                presenter.loadString(getString(R.string.insert_pin_key)),
                presenter.loadString(getString(R.string.pin_key)),
                presenter.loadString(getString(R.string.confirm)),
                presenter.loadString(getString(R.string.cancel)),
                presenter.loadString(getString(R.string.pin_length_wrong_key)),
                this@EpgFragment, channel, scheduleData, goToPlayer
            )
        } as PopupWindow
    }

    /**
     * Full-player request: parental control is handled first, then entitlements with goToPlayer
     * true.
     */
    override fun onWatchNowClicked(channel: Content, scheduleData: ScheduleData) {
        if (handleParental(channel, scheduleData, true)) return
        checkEntitlements(channel, scheduleData, true)
    }

    /**
     * Asks the presenter for entitlements; the answer arrives in onEntitlementsResponse. The
     * request is sent before the checks below, which only show a toast for missing connectivity or
     * login and otherwise clear canClickAgain.
     */
    private fun checkEntitlements(channel: Content, scheduleData: ScheduleData, goToPlayer: Boolean) {
        presenter.checkEntitlements(channel, scheduleData, goToPlayer)

        if (!canClickAgain) {
            return
        }

        if (!AppUtils.hasInternet()) {
            showToastMessage(presenter.loadString(getString(R.string.no_internet)))
            return
        }

        // If login is required for Full Video Playback but the user isn't logged in, show the Login required message.
        if (LocalConfigUtils.requiresAuthToPlayFullVideo() && !presenter.isUserLoggedIn()) {
            showToastMessage(presenter.loadString(getString(R.string.login_required_playback_key)))
            return
        }

        canClickAgain = false
    }

    /**
     * Stops and destroys the preview player when the host is a MainActivity, then opens the
     * full-screen live player for the channel id (-1 when the channel is null) with request code
     * 301.
     */
    private fun goToPlayer(channel: Content?) {
        canClickAgain = true

        mainActivity?.let {
            EPGManager.getPlayerView()?.takeIf { view ->
                view.isPlayerViewCreated
            }?.run {
                pausePlayer()
                EPGManager.getPlayerView()?.destroy()
            }
        }

        val channels = arrayListOf<PlayerContent>()
        // The channel is looked up in EPGManager's list by equality, and the stored entry is used
        // to build the player content.
        val channelData = EPGManager.getChannelsList()[EPGManager.getChannelsList().indexOf(channel)] as Content
        val playerContent = PlayerContent(
            channelData.id.toString(),
            if (channelData.image == null) "no image" else channelData.image.url,
            channelData.name,
            null,
            true,
            false,
            false,
            Contents.createContents(channelData)
        )
        channels.add(playerContent)
        resetHasInsertedParentalPinOnResume = false
        // Player layout type from the app settings
        val layoutType: String? = presenter.appSettings?.playerLayouts?.channels?.type
        LivePlayerActivity.startActivity(activity, menuOptions, layoutType, channel?.id?.toInt() ?: -1, -1L, EPG_REQUEST_CODE, true)

    }

    /**
     * Shows or hides the expand control and the player view together, and hides the spinner after
     * its delay. It then loads the given image into the placeholder view. Nothing happens until
     * both the views and the player view exist.
     */
    private fun showHideExpandIcon(toShow: Boolean, imageUrl: String?) {
        if (viewContents == null || EPGManager.getPlayerView() == null) {
            return
        }

        viewContents?.expandPlayerTv?.visibility = if (toShow) View.VISIBLE else View.GONE
        this@EpgFragment.setIsLoading(false)
        EPGManager.getPlayerView()?.let { it as View }?.visibility = if (toShow) View.VISIBLE else View.GONE

        // A null or empty URL is replaced by the fixed string "not empty", the same string
        // lastImageUrl starts with.
        val url = if (imageUrl.isNullOrEmpty()) "not empty" else imageUrl
        viewContents?.imageSpaceReserver?.let { imageSpaceReserver ->
            ImageUtils.getResizeImageUrl(imageSpaceReserver, url) {
                // When the image load calls back, the placeholder drawable is cleared.
                imageSpaceReserver.setImageDrawable(null)
            }
        }
    }

    /**
     * Builds a 320×180 dp "fit" image URL for the channel and shows it. On a density of 2.0 this
     * asks for 640×360 pixels; a channel without an image uses the fixed placeholder string.
     */
    private fun showHideExpandIcon(toShow: Boolean, channel: Content?) {
        if (activity == null) return
        val imageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, resources.displayMetrics).toInt()
        val imageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, resources.displayMetrics).toInt()
        val imageSplashUrl = if(channel?.image != null) ImageUtils.getResizeImageUrl(channel.image.url, imageWidth, imageHeight, "fit") else ""
        showHideExpandIcon(toShow, if(imageSplashUrl.isNullOrEmpty()) "not empty" else imageSplashUrl)
    }

    /**
     * Toggles a programme reminder. An id already in EPGManager's reminder list is removed, both
     * locally and on the presenter, and its alarm is cancelled. Otherwise the id is added and a
     * task stores the reminder with its image and trigger time.
     */
    override fun onReminderClicked(channel: Content, scheduleData: ScheduleData) {
        val intent = Intent(activity, NotificationsAlarmReceiver::class.java)

        var imageUrl = scheduleData.image.url
        // The programme image is preferred; the channel image is used when the programme has none.
        if (imageUrl.isNullOrEmpty()) imageUrl = channel.image?.url
        val title = scheduleData.name
        val description = channel.name
        val contentId = scheduleData.id
        val reminderId = scheduleData.reminderId
        val channelId = scheduleData.channelId
        // The offset uses the largest configured alarm, in seconds, turned into milliseconds. For
        // alarms [300, 600] the offset is 600,000 ms. With no alarms configured the method returns
        // before changing anything.
        val reminderOffsetSeconds = presenter.appSettings?.remindersConfig?.alarms?.takeIf {
            it.isNotEmpty()
        }?.let {
            1000 * Collections.max(it)
        } ?: return
        // Start time in seconds becomes milliseconds: 3,600 s gives 3,600,000 ms, and with the
        // 600,000 ms offset above the notification time is 3,000,000 ms.
        val scheduleTime = scheduleData.startTime * 1000
        val notificationTime = (scheduleTime - reminderOffsetSeconds)

        if (EPGManager.getRemindersList()?.contains(reminderId) == true) {
            EPGManager.getRemindersList()?.remove(reminderId)
            presenter.removeReminder(reminderId)
            showToastMessage(
                presenter.loadString(
                    resources.getString(
                        R.string.reminder_removed
                    )
                )
            )
            // Android matches pending intents by request code and intent identity, not by extras.
            // Using the reminder id as request code with the same receiver intent therefore finds
            // the alarm that was created for it.
            PendingIntent.getBroadcast(
                activity,
                reminderId.toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            ).cancel()
        } else {
            EPGManager.getRemindersList()?.add(reminderId)
            intent.apply {
                putExtra("title", title)
                putExtra("description", description)
                putExtra("reminderId", reminderId)
                putExtra("channelId", channelId)
                putExtra("isLive", true)
                putExtra("id", contentId.toInt())
            }
            // The notification image is requested at 100×100 in "fit" mode; an empty result is
            // replaced by the same placeholder string.
            val resizedImageUrl = ImageUtils.getResizeImageUrl(imageUrl, 100, 100, "fit")
            val finalImageUrl = if (resizedImageUrl.isNullOrEmpty()) "not empty" else resizedImageUrl


            showToastMessage(presenter.loadString(resources.getString(R.string.reminder_added)))
            val insertToDBAfterImageDownloadTask = InsertToDBAfterImageDownloadTask(activity, intent)

            insertToDBAfterImageDownloadTask.execute(
                finalImageUrl,
                reminderId,
                contentId.toInt(),
                channelId,
                title,
                description,
                notificationTime
            )
        }
    }

    /**
     * Cancels the previous toast before showing a new one, so rapid messages replace each other
     * instead of queueing.
     */
    fun showToastMessage(message: String?) {
        if (activity == null) {
            return
        }
        if (toast != null) {
            toast?.cancel()
        }

        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast?.show()
    }

    override fun showLoading(showLoading: Boolean) {
        displayLoading(showLoading)
    }

    override fun showError() {
        if (!isAdded) {
            return
        }
        showToastMessage(presenter.loadString(getString(R.string.no_content_key)))
    }

    /**
     * Expanding the player asks for entitlements directly with goToPlayer true.
     */
    override fun onExpandPlayerClicked(channel: Content, scheduleData: ScheduleData) {
        checkEntitlements(channel, scheduleData, true)
    }

    /**
     * Prepares a preview request: after the connectivity and login checks it shows the channel
     * image. It then wraps the channel as Contents with a single stream entry and asks the
     * presenter for video info, which returns in onVideoInfo.
     */
    private fun getVideoStream(channel: Content?) {
        if (!AppUtils.hasInternet()) {
            showToastMessage(presenter.loadString(getString(R.string.no_internet)))
            return
        }

        // If login is required for Full Video Playback but the user isn't logged in, show the Login required message.
        if (LocalConfigUtils.requiresAuthToPlayFullVideo() && !presenter.isUserLoggedIn()) {
            showToastMessage(presenter.loadString(getString(R.string.login_required_playback_key)))
            return
        }

        showHideExpandIcon(true, channel)
        val videoContent = Contents.createContents(channel)
        val contentVideoInfo = VideoInfo()
            // Any missing link in the chain to the stream id throws there, and the id falls back
            // to "0".
            try {
                contentVideoInfo.id = channel?.video?.streams?.id!!
            } catch (exception: NullPointerException) {
                contentVideoInfo.id = "0"
            }
        videoContent.streams = arrayListOf<VideoInfo>().apply {
            add(contentVideoInfo)
        }
        // A channel without an image gets an image with an empty URL.
        videoContent.image = Image(channel?.image?.url ?: "")

        displayLoading(true)
        presenter.getVideoInfo(videoContent)
    }

    /**
     * Stores the stream data and, only when the layout previews video, sets up playback. Play is
     * immediate if the player view already exists; otherwise onPlayerInitialized triggers it once
     * the player is created.
     */
    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
        displayLoading(false)
        // canClickAgain is reset when details loading is done.
        canClickAgain = true
        currentContent = content

        videoInfo = videoInfoResponse
        playerType = videoInfoResponse?.data?.screen?.layout?.type
        playerLayout = videoInfo?.data?.screen?.blocks?.firstOrNull()?.content?.firstOrNull()?.layout

        if (EPGManager.getLayout().showPreview.equals("video", true) ||
            EPGManager.getLayout().expandPreviewType == se.melravel.tvepg.model.Layout.ExpandPreview.VIDEO
        ) {
            if (EPGManager.getPlayerView() != null && EPGManager.getPlayerView()?.isPlayerViewCreated == false) {
                initPlayer()
            }
            if (content != null) {
                // A null response with an existing player stops the preview and shows the content
                // image instead.
                if (videoInfo == null && EPGManager.getPlayerView()?.isPlayerViewCreated == true) {
                    pausePlayer()
                    EPGManager.getPlayerView()?.let {
                        (it as View).visibility = View.GONE
                    }
                    showHideExpandIcon(false, content.image.imageUrl)
                    return
                }
                observer?.changeAssetId(currentChannel?.id ?: -1L, EPGManager.getPlayerView())
                // Plays the stream from position 0 and makes the player visible. It remembers the
                // image for the error state; the flag it receives is whether to act on an existing
                // cast session.
                playVideoDefault = {
                    EPGManager.getPlayerView()?.playVideo(
                        it,
                        videoInfo?.data?.stream?.createPlayVideoParams(0L, currentContent)
                    )
                    EPGManager.getPlayerView()?.let { playerView ->
                        (playerView as View).visibility = View.VISIBLE
                    }
                    showHideExpandIcon(true, content.image.imageUrl)
                    lastImageUrl = content.image.imageUrl
                }


                // Passes false on the first play after onResume and true on every later play,
                // until the next resume resets the flag.
                playVideo = {
                    playVideoDefault(applyOnCastSession)
                    applyOnCastSession = true
                }

                if (EPGManager.getPlayerView()?.isPlayerViewCreated == true) {
                    playVideo()
                }

            }
        }
    }

    /**
     * Creates the player view only when there is connectivity, a player view that isn't created
     * yet, and a visible player area. The watermark value is set before creation so the player can
     * use it.
     */
    private fun initPlayer() {
        if (!AppUtils.hasInternet()) {
            showToastMessage(presenter.loadString(getString(R.string.no_internet)))
            return
        }

        // Initiates player view
        if (EPGManager.getPlayerView() != null && EPGManager.getPlayerView()?.isPlayerViewCreated == false && EPGManager.isPlayerViewVisible()) {
            cdrAnalyticsViewModel?.setForensicWMT(presenter.getForensicWMT())
            EPGManager.getPlayerView()?.createPlayerView(this, this, playerFirebaseAnalyticsData)
        }
    }

    /**
     * Sends the EPG-preview analytics, then plays whatever playVideo holds at that moment; before
     * the first video-info response it is a no-op.
     */
    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.EPG_PREVIEW, "com.example.app"))
        playVideo()
    }

    /**
     * Also hides the player spinner, after its one-second delay.
     */
    override fun onPlayerReady(playOnReady: Boolean) {
        displayLoading(false)
        this@EpgFragment.setIsLoading(false)
    }

    override fun onBuffering() {
        this@EpgFragment.setIsLoading(true)
    }

    override fun onCastSessionStarted() {
        updateCastLayout(showCastLayout = true, text = "", imageUrl = null, onClick = null)
    }

    override fun onCastSessionEnded() {
        updateCastLayout(showCastLayout = false, text = "", imageUrl = null, onClick = null)
    }

    override fun onCastStreamLoaded() {
        updateCastLayout(showCastLayout = true, text = presenter.loadString(getString(R.string.chromecast_already_being_cast)), imageUrl = castImageUrl, onClick = null)
    }

    override fun onCastStreamLoading() {
        updateCastLayout(showCastLayout = true, text = presenter.loadString(getString(R.string.chromecast_sending_to_cast)), imageUrl = castImageUrl, onClick = null)
    }

    /**
     * Tapping the cast overlay plays on the cast session regardless of applyOnCastSession.
     */
    override fun showTapToCast() {
        updateCastLayout(showCastLayout = true, text = presenter.loadString(getString(R.string.chromecast_tap_to_cast)), imageUrl = castImageUrl) {
            playVideoDefault(true)
        }
    }

    private val castImageUrl: String? get() = currentContent?.castImageUrl


    /**
     * Replaced in onVideoInfo; empty until the first video-info response.
     */
    private var playVideoDefault: (applyOnCastSession: Boolean) -> Unit = {}

    private var playVideo: () -> Unit = {}


    /**
     * Shows or hides the cast overlay with its text and click action. The image is loaded once the
     * view's size is known, sized to fit it. Hiding the overlay resumes the local player.
     */
    private fun updateCastLayout(showCastLayout: Boolean, text: String?, imageUrl: String?, onClick: View.OnClickListener?) {
        viewContents?.castRootLayout?.run {
            visibility = if (showCastLayout) View.VISIBLE else View.GONE
        }
        viewContents?.castRootLayout?.setOnClickListener(onClick)
        viewContents?.castState?.text = text

        val castImage = viewContents?.castImage
        DimensionUtils.getViewDimensions(castImage) { width, height ->
            if (imageUrl != null) {
                val imageResizeProperties = ImageUtils.ImageResizeProperties(imageUrl, "fit", width, height)
                uk.brinerix.template.utils.ImageUtils.setCastImage(castImage, imageResizeProperties)
            }
        }

        if (!showCastLayout) {
            EPGManager.getPlayerView()?.resume(false)
        }
    }

    /**
     * Shows the player spinner at once but hides it one second later on the main thread.
     */
    private fun setIsLoading(isLoading: Boolean) {
        if (isLoading) {
            viewContents?.playerLoadingPb?.visibility = View.VISIBLE
        } else {
            // Hides the loading spinner after 1 second
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    viewContents?.playerLoadingPb?.visibility = View.GONE
                }, 1000
            )
        }
    }

    /**
     * Ignored when the fragment is detached. Otherwise it shows one indefinite error snackbar,
     * never a second while one is visible, and replaces the player with the last known image.
     */
    override fun onPlayerError(errorCode: String?) {
        if (!isAdded) {
            return
        }
        displayLoading(false)
        if (snackbar?.isShown != true) {
            snackbar = Snackbar.make(
                viewContents?.rootView
                    ?: View(context), presenter.loadString(getString(R.string.player_stream_error_key)), Snackbar.LENGTH_INDEFINITE
            ).setAction(
                presenter.loadString(getString(R.string.ok))
            ) {
                snackbar?.dismiss()
            }
            snackbar?.show()
        }
        showHideExpandIcon(false, lastImageUrl)
    }

    /*
      * Called when the parent checks the inserted pin
      *
      * @param successful if the pin was correctly inserted or not
      * @param message the message to show the user
      * */
    override fun onPinCheck(successful: Boolean, message: String?, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean) {
        if (successful) {
            // Only a non-empty channel image replaces lastImageUrl, so the previous image stays as
            // the fallback.
            channel?.image?.url.let { url ->
                if (!url.isNullOrEmpty()) {
                    lastImageUrl = url
                }
            }
            if (popupWindow.isShowing) {
                popupWindow.dismiss()
            }
            if (goToPlayer) {
                goToPlayer(channel)
            } else {
                getVideoStream(channel)
            }
        } else {
            // On a failed pin the popup stays open and only the message is shown.
            showToastMessage(message)
        }
    }

    override fun updateFavourite(assetId: Long, isFavourite: Boolean, message: String?) {
        context?.showToast(message)
    }

    /**
     * Replaces the favourites, ends the local toggle session so the next toggle copies the new
     * ids, and builds the guide view.
     */
    override fun onFavouritesReceived(data: List<Contents>?) {
        pendingUpdatedFavouritesList = false
        favouritesList.clear()
        favouritesList.addAll(data ?: emptyList())
        initEpgView()
    }

    /**
     * The pin is checked by the presenter, which answers through onPinCheck.
     */
    override fun onPinInserted(pin: String, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean) {
        presenter.checkParentalPin(pin, channel, scheduleData, goToPlayer)
    }

    /**
     * Pausing is skipped when the player view has not been created.
     */
    override fun pausePlayer() {
        EPGManager.getPlayerView()?.takeIf { playerView ->
            playerView.isPlayerViewCreated
        }?.pause(false)
    }

    /**
     * Ignored while the fragment is not visible; toShow decides whether the full player opens
     * after entitlement.
     */
    override fun onVideoPlayed(channel: Content, scheduleData: ScheduleData, url: String?, startPreview: Boolean, toShow: Boolean) {
        if (!isVisible) {
            return
        }
        checkEntitlements(channel, scheduleData, toShow)
    }

    /**
     * Records the selection. Re-selecting the same channel id does nothing; otherwise, with a
     * video preview shown on top, it checks entitlements for a running programme. For a programme
     * that isn't running it shows the channel image.
     */
    override fun onVideoPlayed(channel: Content, scheduleData: ScheduleData, url: String?) {

        previousChannel = currentChannel
        currentChannel = channel
        this@EpgFragment.scheduleData = scheduleData

        // Return if previousChannel is not null and channel.id equals previousChannel.id
        // (currentChannel.id is not yet updated at this point)
        if (previousChannel?.let { channel.id == it.id } == true) {
            return
        }

        if (EPGManager.getLayout().showPreview.equals("video", true) && EPGManager.getLayout().showSelectedProgramInfo.equals("top", true)) {
            if (DateUtils.isScheduleActive(scheduleData)) {
                pausePlayer()
                checkEntitlements(channel, scheduleData, false)
            } else {
                pausePlayer()
                showHideExpandIcon(false, channel.image?.url)
            }
        }
    }

    /**
     * A click while the player is playing but hidden only pauses it. On tablets, or when there are
     * no views, the favourite label and its accessibility text are updated from the adapter's ids.
     * Video-preview layouts then handle the click like onVideoPlayed.
     */
    override fun onScheduleClicked(channel: Content, scheduleData: ScheduleData) {
        if (!isAdded) {
            return
        }
        val playerView = EPGManager.getPlayerView()
        if (playerView?.isPlayerViewCreated == true && playerView.isPlaying && !EPGManager.isPlayerViewVisible()) {
            pausePlayer()
            return
        }
        var isTablet: Boolean
        if (viewContents == null) {
            isTablet = true
        } else {
            isTablet = viewContents is EpgATabletViewComponents
        }
        if (isTablet) {
            var favouritesStr =
                if (EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channel.id)) {
                    Constants.FAVOURITES_FULL
                } else {
                    Constants.FAVOURITES_EMTPY
                }
            viewContents?.btnFavoriteIcon?.contentDescription =
                if (EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channel.id)) {
                    getString(R.string.appium_epg_info_remove_favorite_icon)
                } else {
                    getString(R.string.appium_epg_info_add_favorite_icon)
                }
            viewContents?.setFavouritesStr(favouritesStr + "  " + Constants.FAVOURITES)
        }
        // Kotlin's && binds tighter than ||, so this is (video preview and info on top) or (expand
        // info with video expand preview).
        if (EPGManager.getLayout().showPreview.equals("video", true) && EPGManager.getLayout().showSelectedProgramInfo.equals(
                "top", true)
                || EPGManager.getLayout().showSelectedProgramInfo.equals("expand", true) && EPGManager.getLayout().expandPreviewType == se.melravel.tvepg.model.Layout.ExpandPreview.VIDEO) {
            previousChannel = currentChannel
            currentChannel = channel
            this@EpgFragment.scheduleData = scheduleData

            // Return if previousChannel is not null and channel.id equals previousChannel.id
            // (currentChannel.id is not yet updated at this point)
            if (previousChannel?.let { channel.id == it.id } == true) {
                return
            }

            pausePlayer()
            checkEntitlements(channel, scheduleData, false)
        }
    }

    /*
    * Called while on large screen, on schedule click
    * Handles the playback for the given content
    * */
    override fun onPlayNowClicked(channel: Content, scheduleData: ScheduleData) {
        // Same path as onWatchNowClicked: parental control first, then entitlements for the full
        // player.
        if (handleParental(channel, scheduleData, true)) return
        checkEntitlements(channel, scheduleData, true)
    }

    /*
    * Called while on large screen, opens the settings to apply subs and audios.
    * */
    override fun onSettingsClicked() {
        // Shown only when the dialog exists and the host is a MainActivity.
        settingsDialogFragment?.let {
            mainActivity?.supportFragmentManager?.let { manager ->
                it.show(manager, "settings")
            }
        }
    }

    /**
     * Observable of guide data, available only once the views hold a guide view model.
     */
    private fun getEpgProviderObserver() = viewContents?.epgViewModel?.epgProviderObservable

    // Check if parental control is active to show the popup
    private fun handleParental(channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean): Boolean {
        if (channel == null) return false
        return ParentalPinUtils.checkForParentalControl(channel, object : ParentalPinUtils.ParentalPinListener {
            override fun askForPin() = displayPinPopup(channel, scheduleData, goToPlayer)
            override fun pinNotActive() = onPinCheck(true, null, channel, scheduleData, goToPlayer)
        })
    }

    /**
     * This callback and the empty ones below it have no effect on this screen.
     */
    override fun onVideoEnded() {
    }

    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {
    }

    override fun onAssetChanged() {
        // Uses the Bookmarkable implementation directly.
        super<Bookmarkable>.onAssetChanged()
    }

    override fun onNewAsset() {
        // Uses the Bookmarkable implementation directly.
        super<Bookmarkable>.onNewAsset()
    }

    override fun onAdBreakStarted() {
    }

    override fun onAdBreakEnded() {
    }

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
    }

    override fun onGenreClicked(genre: Genre) {
    }

    override fun onChannelClicked(channel: Content) {
    }

    override fun onDateClicked(localDateTime: LocalDateTime) {
    }

    override fun onServerStoppedStreamingError(message: String?) {
    }
}
