/*
 * Runs the app's main screen: a single fragment container driven by a side or bottom menu, a
 * toolbar title, and routing of notification and deep-link intents to other activities. onCreate
 * sets global widget settings, initialises the EPG, builds the menu and registers its listeners.
 * Each menu click is stored as a replayable closure in menuOptionsStack and passed to
 * menuListener, which either swaps a fragment into the container or starts another activity.
 * onResume first reads the intent into the deep-link fields through handleDeeplinkIntent, then
 * reselects a menu position and finally starts the activity for any pending action. The fields
 * position, currentMenuOption, menuIdToOpen and action are shared by these paths, so the order of
 * those steps matters.
 */
package uk.brinerix.template

import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.parceler.Parcels

import se.melravel.tvepg.app.AppGlobalSettings
import se.melravel.tvepg.app.EPGManager

import uk.brinerix.analytics.events.Event
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.api.utils.RetrofitUtils
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.ActivityMainBinding
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.extensions.openBrowserWithUrl
import uk.brinerix.template.listeners.ContentsFavouritesClickListener
import uk.brinerix.template.managers.ColorManager
import uk.brinerix.template.models.custom.ActionBarMenuOptions
import uk.brinerix.template.models.custom.NotificationResponse
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.custom.SocialNetwork
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.details.customDecorators.HorizontalCarouselDecorator
import uk.brinerix.template.mvp.epg.NotificationsAlarmReceiver
import uk.brinerix.template.mvp.externalWebPage.ExternalWebPageActivity
import uk.brinerix.template.mvp.listing.ListingFragment
import uk.brinerix.template.mvp.liveEvents.LiveEventDetailsActivity
import uk.brinerix.template.mvp.liveplayer.LivePlayerActivity
import uk.brinerix.template.mvp.livetv.LiveTvFullScreenActivity
import uk.brinerix.template.mvp.login.AuthStateManager
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.main.MainPresenter
import uk.brinerix.template.mvp.main.MainView
import uk.brinerix.template.mvp.mystuff.MyStuffFragment
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.register.RegisterActivity
import uk.brinerix.template.mvp.search.SearchFragment
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity
import uk.brinerix.template.mvp.viewall.ViewAllActivity
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.utils.MenuUtils
import uk.brinerix.template.widgets.widgets.views.menus.BottomMenu
import uk.brinerix.template.widgets.widgets.views.menus.SideMenu

/**
 * The presenter reports back through the MainView methods (loading, errors, subscription results,
 * logout), while the menu and toolbar widgets call in through MenuItem.OnMenuItemClickListener and
 * the MenuUtils listeners set up in setMenuListener.
 */
class MainActivity : BaseActivity(), ActivityCallbacks, MainView, MenuItem.OnMenuItemClickListener, ContentsFavouritesClickListener{

    companion object {
        val TAG = "MainActivity"

        /**
         * Intent extra keys for notification-driven navigation; ARG_MENU_TO_OPEN may carry either
         * an int or a numeric string, and onNewIntent accepts both.
         */
        var CONTENT_MENUS_TAG = "CONTENT_MENUS_TAG"
        var ARG_MENU_TO_OPEN = "ARG_MENU_TO_OPEN"
        var ARG_NOTIFICATION_ACTION = "ARG_NOTIFICATION_ACTION"
        var ARG_NOTIFICATION_TIMESTAMP = "ARG_NOTIFICATION_TIMESTAMP"
        /**
         * Messaging topic subscribed again on every onResume.
         */
        var NOTIFICATION_TOPIC_GLOBAL = "global"
    }

    /**
     * Read only in onCreateOptionsMenu, so a change reaches the toolbar only when the options menu
     * is built again, for example after invalidateOptionsMenu in clearBackStack.
     */
    var isShowFavouritesItem = false
    private var wasInPictureInPicture = false

    /**
     * Pending notification action; while it is non-null, onResume builds and starts the matching
     * activity and then clears it.
     */
    private var action: String? = null
    /**
     * -1001 acts as the 'nothing to open' marker checked in onResume; leaving for login, sign-up,
     * live TV or the browser stores the current menu id here so the next onResume reopens that
     * menu.
     */
    private var menuIdToOpen = -1001
    private var assetName: String? = null
    private var assetId = -1001
    private var assetType: String? = null
    private var playlistId: String? = null
    private var playlistTitle: String? = ""
    private var seriesId: String? = null
    private var seasonId: String? = null
    private var isLive = false
    /**
     * Parcels-wrapped list of PlayerContent; onResume unwraps it to find the first asset id for
     * live playback.
     */
    private var videos: Parcelable? = null
    val channelList: MutableList<Contents> = ArrayList()

    //Deep link variables
    private val thumbnail = "not empty"
    /**
     * Timestamp of the last notification already handled; handleDeeplinkIntent runs on every
     * onResume with the same intent, and this value keeps a notification from being replayed each
     * time.
     */
    private var notificationTimestamp: Long = 0
    //End Deep link variables

    private var currentMenuOption: Options? = null
    private val actionBarMenuOptions = ActionBarMenuOptions.getDefaultActionBarMenuOptions()

    /**
     * Set by selectMenu; after a login or a browser redirect, onResume finds this id's index in
     * the menu items to restore position.
     */
    private var lastSelectedMenuId = -1001
    /**
     * Full ordered option list from the presenter; clickOnMenu, getMenuPositionById and
     * onConfigurationChanged index into this list, while updateMenu only passes a filtered copy to
     * the widget.
     */
    private var menus: List<Options> = ArrayList()

    /**
     * Index of the menu option currently shown. menuListener ignores a call whose position equals
     * this value, so callers set it to -1 first when they need a reload.
     */
    private var position = -1
    private val presenter: MainPresenter by lazy { MainPresenter(this) }
    /**
     * Keeps the last title settings so the toolbar can be redrawn unchanged when the drawer opens
     * or closes.
     */
    private var toolbarTitleState: ToolbarTitleState? = ToolbarTitleState()
    private var searchItem: MenuItem? = null
    private var favoritesItem: MenuItem? = null
    private var binding: ActivityMainBinding? = null
    /**
     * When login returns RESULT_OK, this marks that the next onResume must recompute position from
     * lastSelectedMenuId and refetches active subscriptions.
     */
    private var loginLauncher = AppUtils.createLoginLauncher(this) {
        it?.let {
            if (it.resultCode == Activity.RESULT_OK) {
                isLaunchAfterLogin = true
                presenter.getActiveSubscriptions(this)
            }
        }
    }
    /**
     * Each menu click pushes a closure that replays it; onBackPressed drops the top closure and
     * runs the one below. menuListener removes the entry again for repeated clicks and for options
     * that leave the activity, so back never relaunches login, sign-up or the browser.
     */
    private val menuOptionsStack = mutableListOf<() -> Unit>()
    /**
     * Set when a live player is started from a notification; the next onResume clears it and
     * reloads the current fragment.
     */
    var isRefreshFragmentOnResume = false
    /**
     * Flag that indicates if we are launching the currentMenuOption after the user loged in.
     */
    private var isLaunchAfterLogin = false
    /**
     * Set when a redirect option opens the external browser, so the next onResume restores
     * position from lastSelectedMenuId.
     */
    private var isRedirectedToExternalBrowser = false

    //Firebase analytics
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * The order matters: binding must exist before displayLoading touches its views, and menus
     * must be loaded before setupMenu copies them. setMenuListener comes after setupMenu, whose
     * menu setup precedes the isSideMenu() check there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force the screen orientation
        requestedOrientation =
            if (App.isTablet)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        App.instance.analytics.track(object : Event {})

        val binding: ActivityMainBinding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        this.binding = binding
        // The spinner stays visible until a presenter callback or onError calls
        // displayLoading(false).
        displayLoading(true)

        Globals.viewAllText = presenter.loadString(getString(R.string.view_all))
        Globals.showSocialIconsOnSideMenu = App.showSocialIconsOnSideMenu
        Globals.tabBlockLayoutGravity = Gravity.START
        Globals.placeholderBanner = R.drawable.placeholder_banner
        Globals.placeholderFeatured = R.drawable.placeholder_featured
        Globals.placeholderPoster = R.drawable.placeholder_poster
        Globals.placeholderSquare = R.drawable.placeholder_square
        Globals.pagerIndicatorStrokeWidth = 0
        Globals.pagerIndicatorStrokeColor = R.color.color_no_19
        Globals.isTablet = App.isTablet
        Globals.logoUrl = presenter.appSettings?.logoImage?.url ?: "not empty"
        Globals.searchDrawable = R.drawable.ic_search

        Globals.fontNormalPath = getString(R.string.font_path_normal)
        Globals.fontBoldPath = getString(R.string.font_path_bold)

        setSupportActionBar(binding.appBarContainer.toolbar)

        menus = presenter.allOptionsOrdered

        // The rate-app popup is skipped if the activity is already finishing or destroyed.
        if (isActivityAvailable()) {
            PopupUtils.showPopupRateApp(this)
        }

        // Runs before the menu is built, so the EPG is initialised with the current reminders and
        // localized strings before any EPG screen can load.
        loadEPGContent()

        setupMenu()
        setMenuListener()
        sendOfflineAnalyticsEvents()
        presenter.getActiveSubscriptions(this)
        // Clears the parental PIN flag each time this activity is created.
        AppUtils.setHasInsertedParentalPin(false)
    }

    /**
     * Reloads the visible option with isForceReload = true so its fragment is rebuilt for the new
     * configuration; EPG options are left as they are.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (menus.isNotEmpty()) {
            // Uses menus[position] only when position lies in 0..lastIndex, otherwise the first
            // option; for example position -1 with three options gives menus[0].
            val option =
                menus.lastIndex.takeIf { index -> return@takeIf position in 0..index }
                    ?.let { menus[position] }
                    ?: menus.firstOrNull()
            if (!(option?.optionType ?: "").equals("epg", true)) {
                // Passing -1 keeps menuListener's same-position check from firing while a real
                // position is shown, and leaves this.position at -1 afterwards, so the next click
                // at any index loads.
                menuListener(option, -1, {}, isFromOrientationChange = false, isForceReload = true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current option list in the presenter's local options whenever state is saved.
        presenter.replaceLocalOptions(menus)
    }

    /**
     * Splits stored reminders by start time: reminders still in the future keep their ids in the
     * list given to EPGManager, and past ones are deleted through the presenter. For example, with
     * now at 1000, a reminder starting at 1000 is kept and one starting at 999 is removed.
     * onChangeLanguage calls this again so the EPG picks up the new language strings.
     */
    private fun loadEPGContent() {
        val times: MutableList<Long> = ArrayList()
        presenter.reminders.forEach {
            if (it.startTimeMillis >= Calendar.getInstance().timeInMillis) {
                times.add(it.reminderId)
            } else {
                presenter.removeReminder(it.reminderId)
            }
        }

        // Every label is passed through presenter.loadString so the EPG shows the localized text;
        // AppGlobalSettings receives lambdas, so the tablet flag and carousel decorator are
        // produced when the EPG asks for them.
        EPGManager.init(applicationContext, ApiUtils.getBaseUrl(), presenter.appLanguage,
            presenter.loadString(this.resources.getString(R.string.yesterday)),
            presenter.loadString(this.resources.getString(R.string.today)),
            presenter.loadString(this.resources.getString(R.string.tomorrow)),
            presenter.loadString(this.resources.getString(R.string.all_channels)),
            presenter.loadString(this.resources.getString(R.string.add_reminder)),
            presenter.loadString(this.resources.getString(R.string.remove_reminder)),
            presenter.loadString(this.getString(R.string.fa_bell)),
            presenter.loadString(this.getString(R.string.fa_bell_slash)),
            presenter.loadString(this.resources.getString(R.string.epg_watch)),
            presenter.loadString(this.resources.getString(R.string.epg_info_label)),
            presenter.loadString(this.resources.getString(R.string.on_now)),
            presenter.loadString(this.resources.getString(R.string.favourites_key)),
            presenter.loadString(this.resources.getString(R.string.fa_heart_o)),
            presenter.loadString(this.resources.getString(R.string.fa_heart)),
            times, AppGlobalSettings( { App.isTablet }, { HorizontalCarouselDecorator(this,  5, 0, 0, 10, 10) }), listOf(RetrofitUtils.getCacheKeysInterceptor()))
    }

    /**
     * Reads navigation data from the intent into the deep-link fields for onResume to act on.
     * Explicit ARG_* extras win when present and their timestamp differs from
     * notificationTimestamp; otherwise the payload parsed by NotificationResponse is used.
     * Example: extras with timestamp 500 arrive while the stored value is 0, so the extras branch
     * stores 500. onResume launches and clears action, and on the next resume 500 matches, so the
     * NotificationResponse branch runs and clears everything unless it carries a newer valid
     * timestamp.
     */
    private fun handleDeeplinkIntent() {
        val intent = intent

        Log.d(TAG, "intent: $intent")

        val notificationResponse = NotificationResponse.createNotificationResponse(intent)

        intent?.let {
            //Get the action
            action = it.getStringExtra(ARG_NOTIFICATION_ACTION)
            // An absent timestamp extra reads as 0, so before any notification has been handled, a
            // missing timestamp also counts as a match and sends control to the payload branch.
            if (action == null || it.getLongExtra(ARG_NOTIFICATION_TIMESTAMP, 0) == notificationTimestamp) {
                action = notificationResponse.action
                // Only a valid payload with a timestamp not yet seen is applied; storing it here
                // stops the same payload from being applied on later resumes.
                if (notificationResponse.isValidNotification() && notificationTimestamp != notificationResponse.timestamp) {
                    notificationTimestamp = notificationResponse.timestamp
                    //Get the videos
                    if (notificationResponse.isValidPlayAssetNotification()) {
                        isLive = notificationResponse.isLive
                        // Builds a one-item list in the same Parcels-wrapped shape that onResume
                        // unwraps for live playback.
                        val content = PlayerContent(
                            notificationResponse.assetId,
                            thumbnail,
                            assetName,
                            notificationResponse.playlistId,
                            false,
                            false,
                            false,
                            null
                        )
                        videos = Parcels.wrap(mutableListOf(content))
                    }

                    if (notificationResponse.isValidShowAssetNotification()) {
                        assetId = notificationResponse.assetId.toInt()
                        assetType = notificationResponse.getAssetTypeOrDefault()
                        playlistId = notificationResponse.playlistId
                        seriesId = notificationResponse.seriesId
                        seasonId = notificationResponse.seasonId
                        isLive = notificationResponse.isLive
                    }

                    if (notificationResponse.isValidOpenPlaylistNotification()) {
                        playlistId = notificationResponse.playlistId
                        playlistTitle = ""
                    }

                    if (notificationResponse.isValidOpenMenuOptionNotification()) {
                        menuIdToOpen = notificationResponse.menuId.toInt()
                    }
                } else {
                    // Nothing new to handle: every deep-link field goes back to its idle value, so
                    // onResume neither starts an activity nor opens a menu.
                    action = null
                    isLive = false
                    videos = null
                    assetId = -1001
                    assetName = ""
                    playlistId = null
                    seriesId = null
                    seasonId = null
                    playlistTitle = ""
                    menuIdToOpen = -1001
                }
            } else {
                // App-built extras: the timestamp is recorded first so a later resume with the
                // same intent takes the branch above.
                notificationTimestamp = it.getLongExtra(ARG_NOTIFICATION_TIMESTAMP, 0)
                if (action == getString(R.string.notifications_action_play_asset)) {
                    //Get the channel mode
                    isLive = it.getBooleanExtra("ARG_LIVE_MODE", false)

                    //Get the videos
                    videos = it.getParcelableExtra("ARG_VIDEOS")
                }

                if (action == getString(R.string.notifications_action_show_asset)) {
                    assetId = it.getIntExtra("ARG_ASSET_ID", -1001)
                    assetName = it.getStringExtra("ARG_ASSET_NAME")
                    assetType = it.getStringExtra("ARG_ASSET_TYPE")
                    playlistId = it.getStringExtra("ARG_PLAYLIST_ID")
                    seriesId = it.getStringExtra("ARG_ASSET_SERIES_ID")
                    seasonId = it.getStringExtra("ARG_ASSET_SEASON_ID")
                    isLive = it.getBooleanExtra("ARG_LIVE_MODE", false)
                }

                if (action == getString(R.string.notifications_action_open_playlist)) {
                    playlistId = it.getStringExtra("ARG_PLAYLIST_ID")
                    playlistTitle = it.getStringExtra("ARG_PLAYLIST_TITLE")
                }

                if (action == getString(R.string.notifications_action_open_menu)) {
                    menuIdToOpen = it.getIntExtra(
                        ARG_MENU_TO_OPEN,
                        -1001
                    )
                }
            }
        }
    }

    /**
     * Any account change sends the user back to the first menu option.
     */
    override fun onAccountChanged(account: AccountInfoResponse.AccountData?) {
        super.onAccountChanged(account)
        backToHome()
    }

    /**
     * Order matters: intent data is parsed first, then the menu position is restored or a pending
     * menu is opened, and only then is the activity for a pending action started. Notification
     * actions and pending menus wait while an anonymous login is still pending.
     */
    public override fun onResume() {
        super.onResume()
        handleDeeplinkIntent()

        try {
            // A failure to subscribe to the topic is only printed and does not interrupt resume.
            FirebaseMessaging.getInstance().subscribeToTopic(NOTIFICATION_TOPIC_GLOBAL)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Starts from the widget's own selection; the two blocks below replace it after a login or
        // browser return, giving -1 when there is no menu widget.
        position = MenuUtils.getSelectedPosition()
        if (isLaunchAfterLogin) {
            position = MenuUtils.getMenu()?.items?.indexOfFirst {
                it is Options && it.id == lastSelectedMenuId
            } ?: -1
            isLaunchAfterLogin = false
        }
        if (isRedirectedToExternalBrowser) {
            position = MenuUtils.getMenu()?.items?.indexOfFirst {
                it is Options && it.id == lastSelectedMenuId
            } ?: -1
            isRedirectedToExternalBrowser = false
        }

        val menu = MenuUtils.getMenu()
        // position is set to -1 before loading so menuListener's same-position check cannot skip
        // the pending menu. Example: id 7 sits at index 3 while index 3 is shown; position becomes
        // -1, menuListener loads index 3, and position ends at 3. An unknown id maps to index 0
        // through getMenuPositionById.
        if (menuIdToOpen != -1001 && !presenter.isAnonymousLoginPending()) {
            val newPosition = getMenuPositionById(menuIdToOpen)
            position = -1
            if (menu != null) {
                // Clears the widget highlight before the option is loaded directly.
                menu.setItemSelected(-1)
                menuListener(menus[newPosition], newPosition, {}, isFromOrientationChange = false, isForceReload = false)
            } else {
                clickOnMenu(menuIdToOpen)
            }
            position = newPosition
            menuIdToOpen = -1001
        } else {
            // setItemSelected returns a non-null Unit, so the Elvis branch calls menuListener only
            // when there is no menu widget.
            menu?.setItemSelected(position) ?: menuListener(menus[position], position, {}, isFromOrientationChange = false, isForceReload = false)
        }

        if (isRefreshFragmentOnResume) {
            isRefreshFragmentOnResume = false
            // The reload goes through addViewObserver on the root view instead of running straight
            // away.
            binding?.root?.addViewObserver { refreshCurrentFragment() }
        }
        Log.d(TAG, "action: $action")

        if (action != null && !presenter.isAnonymousLoginPending()) {
            var intent: Intent? = null
            if (action == getString(R.string.notifications_action_play_asset)) {
                //Start Player activity
                if (isLive) {
                    // Takes the first asset id of the wrapped videos as the channel; any exception
                    // while unwrapping, casting or converting gives -1.
                    val channelId = try {
                        val channels: List<PlayerContent> = (Parcels.unwrap(videos) as Iterable<PlayerContent>).toList()
                        channels.firstOrNull()?.assetId?.toInt() ?: -1
                    } catch (ex: Exception) {
                        -1
                    }
                    intent = LivePlayerActivity.getIntentFromData(this, currentMenuOption, presenter.appSettings?.playerLayouts?.channels?.type, channelId, -1L, false, false)
                    // NEW_TASK together with CLEAR_TASK clears the existing task before the live
                    // player starts.
                    intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    isRefreshFragmentOnResume = true
                } else {
                    intent = PlayerActivity.createIntent(this)
                    intent?.putExtra("ARG_VIDEOS", videos)
                }
            }
            if (action == getString(R.string.notifications_action_show_asset)) {
                // EVENT assets open LiveEventDetailsActivity and every other asset type opens
                // DetailsActivity.
                val activityClass =
                    if (NotificationResponse.NotificationAssetType.valueOf(assetType) == NotificationResponse.NotificationAssetType.EVENT) LiveEventDetailsActivity::class.java
                    else DetailsActivity::class.java
                intent = Intent(applicationContext, activityClass)
                intent?.putExtra("ARG_ASSET_ID", assetId)
                intent?.putExtra("ARG_ASSET_NAME", assetName)
                intent?.putExtra("ARG_ASSET_TYPE", assetType)
                intent?.putExtra("ARG_PLAYLIST_ID", playlistId)
                intent?.putExtra("ARG_ASSET_SERIES_ID", seriesId)
                intent?.putExtra("ARG_ASSET_SEASON_ID", seasonId)
            }
            if (action == getString(R.string.notifications_action_open_playlist)) {
                intent = Intent(applicationContext, ViewAllActivity::class.java)
                intent?.putExtra("ARG_PLAYLIST_ID", playlistId)
                intent?.putExtra("ARG_PLAYLIST_TITLE", playlistTitle)
            }
            // Runs only when one of the three actions built an intent. action is cleared so the
            // next resume does not start it again, and menuIdToOpen is set to the current option
            // id (-1 when there is none) so that option is reopened on return.
            intent?.let {
                action = null
                menuIdToOpen = currentMenuOption?.id ?: -1
                startActivity(it)
            }
        }
    }

    /**
     * Reloads the shown option by resetting position to -1, which gets past menuListener's
     * same-position check; nothing happens when position is out of range.
     */
    private fun refreshCurrentFragment() {
        if (position in 0 until menus.size) {
            val option = menus[position]
            val newPosition = position
            position = -1
            // Asks AppUtils to keep the parental PIN state from being swapped once during this
            // reload.
            AppUtils.setPreventFromSwapHasInsertedParentalPinStateOnce(true)
            menuListener(option, newPosition, {}, isFromOrientationChange = false, isForceReload = false)
        }
    }

    /**
     * The search item gets a localized title and, on API 26 and above where MenuItem supports it,
     * a content description; the favourites item is made visible only when isShowFavouritesItem is
     * set.
     */
    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main_top_menu, menu)
        searchItem = menu.findItem(R.id.search)
        searchItem?.title = presenter.loadString(getString(R.string.search_key_title))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchItem?.contentDescription =  getString(
                R.string.appium_all_views_search_icon
            )
        }
        searchItem?.setOnMenuItemClickListener(this)

        favoritesItem = menu.findItem(R.id.favorite)
        if (isShowFavouritesItem && favoritesItem != null) {
            (favoritesItem as MenuItem).isVisible = true
        }
        favoritesItem?.setOnMenuItemClickListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only search is handled here; returning false leaves the click unconsumed for the normal menu
     * handling.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) {
            AppUtils.showSearchView(this)
        }
        return false
    }

    /**
     * An open drawer is closed first. With exactly one stacked click the default back runs;
     * otherwise the top click is dropped and the one below replayed. Example: [Home, Movies,
     * Search] becomes [Home, Movies] and Movies is loaded again. With an empty stack nothing
     * happens.
     */
    override fun onBackPressed() {
        if (binding?.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            binding?.drawerLayout?.closeDrawer(GravityCompat.START)
        } else
        if (menuOptionsStack.size == 1) {
            super.onBackPressed()
        } else {
            menuOptionsStack.removeLastOrNull()
            menuOptionsStack.lastOrNull()?.invoke()
        }
    }

    /**
     * Refreshes the side-menu profile and the visible options on every start, so login state
     * changes made elsewhere show up on return.
     */
    public override fun onStart() {
        super.onStart()

        val selectedProfile = presenter.selectedProfile
        val accountInfo = presenter.account
        val showEmailCase = presenter.appSettings?.userConfigurations?.supportsSideMenuInfo() ?: false
        if (selectedProfile != null && accountInfo != null && (showEmailCase)) {
            MenuUtils.setMenuProfile(
                selectedProfile,
                accountInfo.username.let {
                    // A username that is null or made only of characters up to the space character
                    // falls back to the email.
                    if (it == null || it.trim { char -> char <= ' ' }.isEmpty()) accountInfo.email else accountInfo.username
                },
                selectedProfile.name
            )
        } else {
            MenuUtils.clearProfile()
        }

        val bundle = Bundle()
        bundle.putString("user_type", presenter.userType)
        presenter.addAccountProfileTokens(bundle)
        // Logs a "loading" analytics event with the user type and the presenter's account and
        // profile tokens.
        mFirebaseAnalytics?.logEvent("loading", bundle)

        updateMenu()
    }

    /**
     * Builds the menu widget chosen by menuOrientation: "left" and "default" create a side drawer
     * with social links, and "bottom" creates a bottom bar. "home_c", "top" and unknown values
     * create no widget here; for "top", menuListener hands the option list to the first
     * ListingFragment instead.
     */
    private fun setupMenu() {
        val options = ArrayList(menus)
        val appSettings = presenter.appSettings
        when(appSettings?.menuOrientation) {
            "left",
            "default" -> {
                // Screen metrics are needed only for a percentage-based drawer width; without a
                // WindowManager they stay at zero.
                val metrics = DisplayMetrics()
                val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                wm?.defaultDisplay?.getMetrics(metrics)
                MenuUtils.setSideMenu(this, binding?.drawerLayout, binding?.appBarContainer?.toolbar, binding?.appBarContainer?.coordinatorLayout, options,
                    appSettings?.menuBehaviour == "push",
                    App.isRTL,
                    ColorManager.getColor(R.color.transparent), SideMenu.SelectionMode.BACKGROUND,
                    if ((appSettings?.menuSize ?: 0) <= 0) {
                        resources.getDimensionPixelSize(R.dimen.side_menu_width)
                    } else {
                        val percent = appSettings?.menuSize ?: 100
                        val width = metrics.widthPixels
                        val result = width * percent
                        result / 100
                    },
                    ColorManager.getColor(R.color.color_no_39),
                    ColorManager.getColor(R.color.color_no_42),
                    ColorManager.getColor(R.color.color_no_2))

                // Each network is added only when its link differs from the empty string, and the
                // list is passed to the menu only when social settings exist.
                val socialNetworks = ArrayList<SocialNetwork>()
                presenter.appSettings?.socialNetwork?.let {
                    if (it.facebook != "") socialNetworks.add(
                        SocialNetwork(
                            "facebook",
                            it.facebook,
                            getString(R.string.appium_home_menu_social_media_facebook)
                        )
                    )
                    if (it.twitter != "") socialNetworks.add(
                        SocialNetwork(
                            "twitter",
                            it.twitter,
                            getString(R.string.appium_home_menu_social_media_twitter)
                        )
                    )
                    if (it.instagram != "") socialNetworks.add(
                        SocialNetwork(
                            "instagram",
                            it.instagram,
                            getString(R.string.appium_home_menu_social_media_instagram)
                        )
                    )
                    MenuUtils.setMenuSocialNetworks(socialNetworks)
                }
            }
            "home_c" -> {}
            "bottom" -> {
                MenuUtils.setBottomMenu(
                    this,
                    binding?.appBarContainer?.bottomMenuContainerLl,
                    options,
                    ColorManager.getColor(R.color.color_no_17),
                    Color.WHITE,
                    ColorManager.getColor(R.color.color_no_11),
                    BottomMenu.NavigationMode.MORE
                )
            }
            "top" -> {}
            else -> {}
        }
    }

    /**
     * Applies a menu selection. A repeated position undoes the stack push and stops; otherwise the
     * option becomes current and either its fragment replaces the container or, for options
     * without a fragment, live TV, sign-in, sign-up, logout or a redirect is handled. Options that
     * start another activity reset position to 0 and store menuIdToOpen so onResume reselects
     * them. shouldUpdateSideMenuFocus is called with true at the end and on the live TV path;
     * logout and the early returns skip it.
     */
    @Suppress("UNCHECKED_CAST")
    fun menuListener(
        option: Any?,
        position: Int,
        shouldUpdateSideMenuFocus: (changeFocus: Boolean) -> Unit,
        isFromOrientationChange: Boolean,
        isForceReload: Boolean
    ) {
        val options = option as? Options
        // The drawer is closed 200 ms later on the main looper, whichever branch runs below.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (MenuUtils.isSideMenu()) {
                    if (binding?.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
                        binding?.drawerLayout?.closeDrawer(GravityCompat.START, true)
                    }
                }
            },
            200
        )
        // A repeated click, for example index 2 while index 2 is shown, only removes the closure
        // setMenuListener just pushed, so the back stack does not grow.
        if (this.position == position) {
            menuOptionsStack.removeLastOrNull()
            return
        }
        this.position = position
        currentMenuOption = options
        // App.currentMenuOption still holds the option of the last loaded fragment here, since it
        // is updated only in the fragment branch below.
        if (presenter.appSettings?.menuOrientation.equals("home_c", true)
            && App.currentMenuOption?.optionType.equals("screen", true)) {
            return
        }

        val userListOfOptions = menus.toMutableList()
        val fragment =
            currentMenuOption?.getFragmentToLoad(
                this,
                actionBarMenuOptions, presenter.appSettings, isFromOrientationChange, isForceReload
            )
        // In top-menu mode the first option's ListingFragment receives the full option list to
        // draw its own menu.
        if (presenter.appSettings?.menuOrientation == "top" && (fragment is ListingFragment || fragment == null) && position == 0) {
            (fragment as? ListingFragment)?.setTopMenu(userListOfOptions)
        }
        //Show the menu fragments.
        if (fragment != null) {
            // Keeps the previous global option if the new one is null.
            App.currentMenuOption = currentMenuOption ?: App.currentMenuOption
            if (currentMenuOption?.loadBackgroundOutsideOptionsFragment() == true) {
                AppUtils.setBackground(
                    binding?.appBarContainer?.containerContainerRl,
                    binding?.appBarContainer?.backgroundLayout?.backgroundIv,
                    presenter,
                    currentMenuOption,
                    true
                )
            }
            val fragmentTransaction = supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment)
            var replaceBackStack = false
            // Any position other than 0 empties the back stack and then commits an empty "home"
            // entry; position 0 only empties it.
            if (position != 0) {
                if (supportFragmentManager.backStackEntryCount != 0) {
                    clearBackStack()
                }
                replaceBackStack = true
            } else if (supportFragmentManager.backStackEntryCount > 0) {
                clearBackStack()
            }
            fragmentTransaction.commit()

            if (replaceBackStack) {
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("home")
                    .commit()
            }
            sendScreenViewAnalytics(options?.name)
        } else {
            if (currentMenuOption?.customValue.equals("player", true)
                && currentMenuOption?.optionType.equals("livetv", true)) {
                // Live TV in player mode opens full screen instead of a fragment and returns right
                // away, after updating focus itself.
                this.position = 0
                LiveTvFullScreenActivity.startActivity(this, currentMenuOption)
                menuIdToOpen = presenter.currentMenuId
                sendScreenViewAnalytics(options?.name)
                shouldUpdateSideMenuFocus.invoke(true)

                return
            } else if (currentMenuOption?.optionType == "custom") {
                if (currentMenuOption?.customValue == "signin") {
                    this.position = 0
                    // The sign-in click is removed from the stack so back does not relaunch login;
                    // the OAuth screen replaces the login screen when presentOAuth() is true.
                    menuOptionsStack.removeLastOrNull()
                    var intent = Intent(this, LoginActivity::class.java)
                    if (OAuthEmptyActivity.presentOAuth()) {
                        intent = Intent(this, OAuthEmptyActivity::class.java)
                    }
                    loginLauncher?.launch(intent)
                    menuIdToOpen = presenter.currentMenuId
                    sendScreenViewAnalytics(options?.name)
                } else if (currentMenuOption?.customValue == "signup") {
                    this.position = 0
                    menuOptionsStack.removeLastOrNull()
                    var intent = Intent(this, RegisterActivity::class.java)
                    if (OAuthEmptyActivity.presentOAuth()) {
                        intent = Intent(this, OAuthEmptyActivity::class.java)
                    }
                    startActivity(intent)
                    menuIdToOpen = presenter.currentMenuId
                    // Sign-up sets isLaunchAfterLogin so the next onResume restores position from
                    // lastSelectedMenuId.
                    isLaunchAfterLogin = true
                    sendScreenViewAnalytics(options?.name)
                } else if (currentMenuOption?.customValue.equals("logout", true)) {
                    // Reminders are cancelled while presenter.reminders still holds them, before
                    // logout; handleLogout then restarts the app, so focus is not updated.
                    cancelRemindersOnSignOut()
                    presenter.logout(this) {
                        handleLogout()
                    }
                    return
                } else {
                    Toast.makeText(
                        this,
                        "Coming soon",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (currentMenuOption?.optionType == "redirect") {
                val url = currentMenuOption?.customData?.redirectUrl ?: ""
                if (url.isNotEmpty()) {
                    // "blank" opens the external browser and marks the redirect for onResume;
                    // "self" opens the in-app web page and keeps the stack entry. An empty URL
                    // does nothing beyond the focus update.
                    if (currentMenuOption?.customValue.equals("blank")) {
                        this.position = 0
                        menuOptionsStack.removeLastOrNull()
                        openBrowserWithUrl(url)
                        menuIdToOpen = presenter.currentMenuId
                        isRedirectedToExternalBrowser = true
                    } else if (currentMenuOption?.customValue.equals("self")) {
                        ExternalWebPageActivity.startActivity(this, currentMenuOption?.name, url)
                    }
                }
            } else {
                Toast.makeText(
                    this,
                    "Coming soon",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        shouldUpdateSideMenuFocus.invoke(true)
    }

    /**
     * Loads the first option with the given id; an unknown id does nothing.
     */
    override fun clickOnMenu(menuId: Int) {
        for ((index, option) in menus.withIndex()) {
            if (option.id == menuId) {
                menuListener(option, index, {}, isFromOrientationChange = false, isForceReload = false)
                break
            }
        }
    }

    /**
     * An id that is not found gives -1 from indexOfFirst, which is raised to 0, so it maps to the
     * first option.
     */
    private fun getMenuPositionById(id: Int): Int{
        return menus.indexOfFirst {
            it.id == id
        }.coerceAtLeast(0)
    }

    override fun onSearchClicked() {
        AppUtils.showSearchView(this)
    }

    /**
     * Every widget click is wrapped in a closure, pushed onto menuOptionsStack and run at once;
     * the closure always passes isForceReload = false whatever the widget supplies.
     */
    private fun setMenuListener() {
        MenuUtils.setOnMenuOptionClickedListener { option, position, shouldUpdateSideMenuFocus, isFromOrientationChange, isForceReload ->
            val action: () -> Unit = {
                menuListener(option, position, shouldUpdateSideMenuFocus, isFromOrientationChange, false)
            }
            menuOptionsStack.add(action)
            action()
        }

        // Anonymous users get no reaction; others open the activity that a SettingsItem of type
        // STATIC_TYPE_MY_ACCOUNT reports.
        MenuUtils.setOnProfileContainerListener {
            if (!presenter.isAnonymousUser()) {
                startActivity(
                    Intent(
                        this,
                        SettingsItem(
                            presenter.loadString(App.instance.applicationContext.getString(R.string.my_account_key)),
                            presenter.account?.email, "STATIC_TYPE_MY_ACCOUNT", null
                        ).activity
                    )
                )
            }
        }

        MenuUtils.setOnSocialClickListener {
            val bundle = Bundle()
            // Logs "outbound_links" with the value the listener passes as the method.
            bundle.putString("method", it)
            mFirebaseAnalytics?.logEvent("outbound_links", bundle)
        }

        // The drawer listener is added only when a side menu is in use.
        if (MenuUtils.isSideMenu()) {
            binding?.drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                }

                override fun onDrawerOpened(drawerView: View) {
                    val fragment = supportFragmentManager.findFragmentById(R.id.container)
                    // The nullable type check also matches when the container is empty; the safe
                    // call handles that case, and the keyboard is hidden in both.
                    if (fragment is SearchFragment?) {
                        fragment?.removeFocusFromSearchView()
                        hideKeyboard()
                    }
                    setToolbarTitle()
                }

                override fun onDrawerClosed(drawerView: View) {
                    setToolbarTitle()
                }

                override fun onDrawerStateChanged(newState: Int) {}
            })
        }
    }

    override fun onContentReady() {

    }

    override fun onContentsFavouritesClick(contents: Contents) {
    }

    private fun sendOfflineAnalyticsEvents() {
        presenter.sendOfflineFirebaseAnalyticsEvents(mFirebaseAnalytics)
    }

    /**
     * Each loaded screen logs "screenview" with its name, the readable app language, login_state 1
     * or 0, and the account and profile tokens.
     */
    private fun sendScreenViewAnalytics(screenName: String?) {
        val bundle = Bundle()
        bundle.putString("screenview", screenName ?: "")
        bundle.putString("language", presenter.appLanguageAsReadableName)
        bundle.putInt("login_state", if (presenter.isUserLoggedIn()) 1 else 0)
        presenter.addAccountProfileTokens(bundle)
        mFirebaseAnalytics?.logEvent("screenview", bundle)
    }

    /**
     * Pops back to the first entry inclusive, which empties the fragment back stack, and
     * invalidates the options menu so onCreateOptionsMenu runs again.
     */
    override fun clearBackStack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            invalidateOptionsMenu()
            supportFragmentManager.popBackStack(
                supportFragmentManager.getBackStackEntryAt(0).id,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * Clears the widget highlight and loads the first option at position 0; if position is already
     * 0, menuListener treats it as a repeat and returns without reloading.
     */
    override fun backToHome() {
        MenuUtils.getMenu()?.setItemSelected(-1001)
        menuListener(menus.firstOrNull(), 0, {}, isFromOrientationChange = false, isForceReload = false)
    }

    /**
     * Stores the new values in the shared state and then redraws from it.
     */
    override fun setToolbarTitle(
        title: String?,
        imageUrl: String?,
        showLogoNavigation: Boolean,
        showTitleOnScreen: Boolean,
        contentDescription: String?
    ) {
        toolbarTitleState?.updateState(title, imageUrl, showLogoNavigation, showTitleOnScreen, contentDescription)
        setToolbarTitle()
    }

    fun setToolbarTitle() {
        setToolbarTitle(toolbarTitleState)
    }

    /**
     * Handles three cases: a null title hides the text and image views, clears the title and
     * returns before the content description is set; logo navigation shows the image, with the
     * title text only when showTitleOnScreen is set; otherwise only the standard activity title is
     * used. The passed object replaces the stored state, so later redraws use it.
     */
    fun setToolbarTitle(toolbarTitleState: ToolbarTitleState?) {
        this.toolbarTitleState = toolbarTitleState
        val title = toolbarTitleState?.title
        val imageUrl = toolbarTitleState?.imageUrl
        val showLogoNav = toolbarTitleState?.isShowLogoNavigation ?: false
        val showTitleOnScreen = toolbarTitleState?.isShowTitleOnScreen ?: false
        val contentDescription = toolbarTitleState?.contentDescription
        if (title == null) {
            binding?.appBarContainer?.titleTv?.visibility = View.GONE
            binding?.appBarContainer?.imageToolbar?.visibility = View.GONE
            setTitle(title)
            return
        } else {
            if (showLogoNav) {
                setTitle(null)
                ImageUtils.setImage(binding?.appBarContainer?.imageToolbar, imageUrl)
                if (showTitleOnScreen) {
                    binding?.appBarContainer?.titleTv?.visibility = View.VISIBLE
                    binding?.appBarContainer?.titleTv?.text = title
                } else {
                    binding?.appBarContainer?.titleTv?.visibility = View.GONE
                }
            } else {
                binding?.appBarContainer?.titleTv?.visibility = View.GONE
                binding?.appBarContainer?.imageToolbar?.visibility = View.GONE
                setTitle(title)
            }
        }
        val toolbar = binding?.appBarContainer?.toolbar

        setToolbarContentDescription(
            toolbar,
            contentDescription,
            true
        )
    }

    override fun hideScreenTitle(hide: Boolean) {
        binding?.appBarContainer?.titleTv?.visibility = if (hide) View.GONE else View.VISIBLE
    }

    /**
     * Acts only when a menu widget exists and menuId is the current option's id; the id is
     * remembered for onResume, and an index that is not found is raised to 0 before selecting.
     */
    @SuppressWarnings("unchecked")
    override fun selectMenu(menuId: Int) {
        MenuUtils.getMenu() ?: return
        if (currentMenuOption?.id != menuId) {
            return
        }

        val position = MenuUtils.getMenu()?.items?.indexOfFirst {
            it is Options && it.id == menuId
        } ?: -1
        lastSelectedMenuId = menuId
        MenuUtils.getMenu()?.setItemSelected(position.coerceAtLeast(0))
    }

    override fun setIsLoading(isLoading: Boolean) {
        // -1 without a binding, so only a container that has children gets the label on its first
        // child.
        val loadingCount = binding?.appBarContainer?.loadingContainer?.childCount ?: -1
        if (loadingCount > 0) {
            binding?.appBarContainer?.loadingContainer?.getChildAt(0)?.contentDescription = getString(R.string.appium_all_views_loading_spinner)
        }
        binding?.appBarContainer?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onLoadingError(error: Error?) {
        onError(error)
    }

    /**
     * Clears the side-menu profile and stored auth state before restarting, so the restarted app
     * begins signed out.
     */
    override fun handleLogout() {
        // User's been signed out, restart the app.
        MenuUtils.clearProfile()
        AuthStateManager.clearState()
        AppUtils.restartApp(this)
    }

    /**
     * Filters the options by login state. my_stuff needs a logged-in or anonymous user, logout
     * needs a logged-in user who is not anonymous, and signin and signup are hidden from such a
     * user. Example: an anonymous user sees my_stuff, signin and signup but no logout. The current
     * option is reselected unless it opens an activity.
     */
    private fun updateMenu() {
        val newMenus:  MutableList<Options> = mutableListOf()
        for (option in menus) {
            if (option.optionType.equals("my_stuff", true)
                && (!presenter.isUserLoggedIn() && !presenter.isAnonymousUser())) {
                continue
            }
            if (option.customValue.equals("logout", true)
                && (!presenter.isUserLoggedIn() || presenter.isAnonymousUser())) {
                continue
            }
            if ((option.customValue.equals("signin", true) || option.customValue.equals("signup", true))
                && (presenter.isUserLoggedIn() && !presenter.isAnonymousUser())) {
                continue
            }
            newMenus.add(option)
        }

        MenuUtils.setMenuOptions(newMenus)

        if (currentMenuOption != null && currentMenuOption?.isOpenActivityOption() != true) {
            MenuUtils.setSelectedMenuOption(currentMenuOption)
        }
    }

    /**
     * Needs a focused view for its window token; with no focus or no InputMethodManager nothing
     * happens.
     */
    override fun hideKeyboard() {
        val view = currentFocus
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)

        // Only a cancelled result for request code 9102 is logged; other results just go to super.
        if (requestCode == 9102) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(javaClass.simpleName, "Activity Cancelled")
            }
        }
    }

    /**
     * Runs only while resumed. The first expired subscription whose gateway is not "google play"
     * fills {{PURCHASE_PLATFORM}} with a localized key built from the gateway with spaces removed
     * and uppercased; for example "web shop" gives PAYMENT_GATEWAY_STORES_WEBSHOP. If every
     * expired subscription uses "google play", no dialog appears.
     */
    override fun onExpiredSubscriptions(expiredSubscriptions: List<Subscriptions>?) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        if (!expiredSubscriptions.isNullOrEmpty()) {
            expiredSubscriptions.firstNotNullOfOrNull { it.takeIf { subscription -> subscription.paymentGateway != "google play" } }
                ?.let { subscription ->
                val message = presenter.loadString(getString(R.string.subscription_expired_other_message))
                    .replace("{{PURCHASE_PLATFORM}}", presenter.loadString("PAYMENT_GATEWAY_STORES_" + subscription.paymentGateway.replace(" ", "").uppercase(Locale.getDefault())))
                if (isActivityAvailable()) {
                    PopupUtils.displayAlertDialog(
                        this,
                        presenter.loadString(getString(R.string.subscription_expired_other_title)),
                        message,
                        presenter.loadString(getString(R.string.btn_subscribe)),
                        presenter.loadString(getString(R.string.btn_close)),
                        {
                            // The subscribe button opens the plans screen only for a logged-in
                            // user.
                            if (presenter.isUserLoggedIn()) {
                                startActivity(
                                    Intent(
                                        this,
                                        SubscriptionPlansActivity::class.java
                                    )
                                )
                            }
                        },
                        null,
                        true
                    )
                }
            }
        }
    }

    /**
     * Runs only while resumed; after a renewal the expired subscriptions are queried again.
     */
    override fun onRenewSuccess() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        println("Renew successful")
        presenter.getExpiredSubscriptions(this)
    }

    override fun onDeleteSubscription() {
        println("Deleted")
    }

    override fun displayLoading(isLoading: Boolean) {
        setIsLoading(isLoading)
    }

    /**
     * Any presenter error only hides the loading spinner.
     */
    override fun onError(error: Error?) {
        displayLoading(false)
    }

    /**
     * Copies notification extras into the fields onResume reads; notificationTimestamp, and isLive
     * for play actions, are left unchanged here.
     */
    override fun onNewIntent(intent: Intent) {
        action = intent.getStringExtra(ARG_NOTIFICATION_ACTION)
        //Get the action
        if (action != null) {
            if (action == getString(R.string.notifications_action_play_asset)) {
                //Get the videos
                videos = intent.getParcelableExtra("ARG_VIDEOS")
            }

            if (action == getString(R.string.notifications_action_show_asset)) {
                assetId = intent.getIntExtra(
                    "ARG_ASSET_ID",
                    -1001
                )
                assetName = intent.getStringExtra("ARG_ASSET_NAME")
                assetType = intent.getStringExtra("ARG_ASSET_TYPE")
                playlistId = intent.getStringExtra("ARG_PLAYLIST_ID")
                seriesId = intent.getStringExtra("ARG_ASSET_SERIES_ID")
                seasonId = intent.getStringExtra("ARG_ASSET_SEASON_ID")
            }

            if (action == getString(R.string.notifications_action_open_playlist)) {
                playlistId = intent.getStringExtra("ARG_PLAYLIST_ID")
                playlistTitle = intent.getStringExtra("ARG_PLAYLIST_TITLE")
            }

            if (action == getString(R.string.notifications_action_open_menu)) {
                // getIntExtra returns the default when the extra was stored as a string, so -1001
                // triggers string parsing: the extra "12" yields 12, and a missing extra stays
                // -1001.
                menuIdToOpen = intent.getIntExtra(ARG_MENU_TO_OPEN, -1001)
                if (menuIdToOpen == -1001) {
                    menuIdToOpen = intent.getStringExtra(ARG_MENU_TO_OPEN)?.toInt() ?: -1001
                }
            }
        }
        super.onNewIntent(intent)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Only entering picture-in-picture is recorded; leaving it does not reset the flag here.
        if (isInPictureInPictureMode) {
            wasInPictureInPicture = true
        }
    }

    /**
     * Brings forward every app task whose base intent carries the launcher category, then finishes
     * this activity.
     */
    private fun navigateToPreviousScreen(appContext: Context) {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (task in activityManager.appTasks.toList()) {
            val containsLauncher = task.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER) ?: false
            if (containsLauncher) {
                task.moveToFront()
            }
        }

        finish()
    }

    /**
     * Reloads the options in the new language and looks up the current option by id. The toolbar
     * title, view-all text, EPG strings and menu are refreshed only when that option is found; -1
     * is used when there is no current option.
     */
    override fun onChangeLanguage(language: String) {
        super.onChangeLanguage(language)
        menus = presenter.allOptionsOrdered
        presenter.getOption(currentMenuOption?.id ?: -1)?.let {
            currentMenuOption = it
            App.currentMenuOption = it
            toolbarTitleState?.title = it.name
            setToolbarTitle()
            Globals.viewAllText = presenter.loadString(getString(R.string.view_all))
            loadEPGContent()
            updateMenu()
        }
    }

    /**
     * Rebuilds each reminder's broadcast PendingIntent with the reminder id as request code and
     * cancels it, so the alarm's matching PendingIntent stops firing.
     */
    private fun cancelRemindersOnSignOut() {
        val intent = Intent(this, NotificationsAlarmReceiver::class.java)
        presenter.reminders.forEach {
            PendingIntent.getBroadcast(this, it.reminderId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel()
        }
    }

    /**
     * The nullable check also matches an empty container. A MyStuffFragment refreshes its feature
     * view in place, while any other match reloads the whole current fragment.
     */
    override fun refreshVideoFeatureView() {
        val container = supportFragmentManager.findFragmentById(R.id.container)
        if (container is VideoFeatureView?) {
            if (container is MyStuffFragment?) {
                container?.refreshVideoFeatureView()
            } else {
                refreshCurrentFragment()
            }
        }
    }

    @Suppress("IsActivityDestroyedInspection")
    private fun isActivityAvailable(): Boolean {
        return !this.isFinishing && !this.isDestroyed
    }

    /**
     * Holds the toolbar's title settings between redraws; title and the two flags can be set
     * directly, as onChangeLanguage does for title, while imageUrl and contentDescription change
     * only through updateState.
     */
    class ToolbarTitleState {
        var title: String? = null
        var imageUrl: String? = null
            private set
        var contentDescription: String? = null
            private set
        var isShowLogoNavigation = false
        var isShowTitleOnScreen = false

        fun updateState(title: String?, imageUrl: String?, showLogoNavigation: Boolean, showTitleOnScreen: Boolean, contentDescription: String?) {
            this.title = title
            this.imageUrl = imageUrl
            this.contentDescription = contentDescription
            this.isShowLogoNavigation = showLogoNavigation
            this.isShowTitleOnScreen = showTitleOnScreen
        }
    }
}
