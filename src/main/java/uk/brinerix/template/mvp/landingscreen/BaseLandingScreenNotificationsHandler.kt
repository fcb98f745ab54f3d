/*
 * Reads notification details from the launch intent, keeps them in private fields and packs them
 * into a NotificationResponse, which decides what happens on resume. init must run first: it
 * stores the intent, presenter and deeplink actions, and registers the handler with the lifecycle
 * registry when one is given. onCreate fills the fields and builds the response. onResume then
 * either opens login or deeplinks to the splash screen. The remaining lifecycle callbacks are
 * empty.
 */
package uk.brinerix.template.mvp.landingscreen

import android.content.Intent
import android.os.Parcelable
import androidx.lifecycle.LifecycleRegistry
import uk.brinerix.template.MainActivity
import uk.brinerix.template.models.custom.NotificationResponse

class BaseLandingScreenNotificationsHandler: LandingScreenNotificationsHandler {

    companion object {
        fun createBaseLandingScreenNotificationsHandler(): BaseLandingScreenNotificationsHandler {
            return BaseLandingScreenNotificationsHandler()
        }
    }

    override var intent: Intent? = null
    override var notificationResponse: NotificationResponse? = null
    override var presenter: LandingScreenPresenter? = null
    override var deeplinkActions: LandingScreenNotificationDeeplinkActions? = null
    /**
     * menuIdToOpen and assetId start at -1001 and keep it when their extras are not read. The
     * value is still passed on as a string, so for example an OPEN_PLAYLIST notification sends
     * assetId "-1001".
     */
    private var menuIdToOpen: Int = -1001
    private var assetId: Int = -1001
    private var optionId: String? = null
    private var assetType: String? = null
    private var assetName: String? = null
    private var streamId: String? = null
    private var videos: Parcelable? = null
    /**
     * Stays true for the life of this instance, so login opens at most once even if onResume runs
     * again.
     */
    private var alreadyOpenedLogin = false
    private var isLive = false
    private var action: String? = null
    private var playlistId: String? = null
    private var playlistTitle: String? = ""
    private var seriesId: String? = null
    private var seasonId: String? = null

    private var thumbnail: String? = "not empty"
    private var notificationTimestamp = 0L

    override fun init(
        intent: Intent?,
        presenter: LandingScreenPresenter?,
        deeplinkActions: LandingScreenNotificationDeeplinkActions,
        lifecycleRegistry: LifecycleRegistry?
    ) {
        this.intent = intent
        this.presenter = presenter
        this.deeplinkActions = deeplinkActions
        lifecycleRegistry?.addObserver(this)
    }

    override fun onCreate() {
        // With no intent or no action extra nothing is read, notificationResponse stays null, and
        // both isValidNotification and onResume do nothing useful.
        intent?.let { intent ->
            val actionRawValue = intent.getStringExtra(MainActivity.ARG_NOTIFICATION_ACTION)
            action = actionRawValue
            actionRawValue?.let {
                val notificationAction =
                    NotificationResponse.NotificationAction.Companion.valueOf(actionRawValue)
                // The fallback is the field's current value, which is 0L unless an earlier
                // onCreate set it.
                notificationTimestamp =
                    intent.getLongExtra(
                        MainActivity.ARG_NOTIFICATION_TIMESTAMP,
                        notificationTimestamp
                    )
                // Only the extras for the matching action are read. Every other field keeps its
                // default or an earlier value.
                if (notificationAction == NotificationResponse.NotificationAction.PLAY_ASSET) {
                    isLive = intent.getBooleanExtra("ARG_LIVE_MODE", false)
                    videos = intent.getParcelableExtra("ARG_VIDEOS")
                }
                if (notificationAction == NotificationResponse.NotificationAction.SHOW_ASSET) {
                    assetId = intent.getIntExtra("ARG_ASSET_ID", assetId)
                    assetName = intent.getStringExtra("ARG_ASSET_NAME")
                    assetType = intent.getStringExtra("ARG_ASSET_TYPE")
                    playlistId = intent.getStringExtra("ARG_PLAYLIST_ID")
                    seriesId = intent.getStringExtra("ARG_ASSET_SERIES_ID")
                    seasonId = intent.getStringExtra("ARG_ASSET_SEASON_ID")
                    isLive = intent.getBooleanExtra("ARG_LIVE_MODE", false)
                }
                if (notificationAction == NotificationResponse.NotificationAction.OPEN_PLAYLIST) {
                    playlistId = intent.getStringExtra("ARG_PLAYLIST_ID")
                    playlistTitle = intent.getStringExtra("ARG_PLAYLIST_TITLE")
                }
                if (notificationAction == NotificationResponse.NotificationAction.OPEN_MENU_OPTION) {
                    menuIdToOpen = intent.getIntExtra(MainActivity.ARG_MENU_TO_OPEN, menuIdToOpen)
                }
                // The response always receives every field, whichever action was read. streamId
                // and optionId are never assigned here, so they are passed as null.
                notificationResponse = NotificationResponse.createNotificationResponse(
                    notificationTimestamp,
                    assetId.toString(),
                    action,
                    assetType,
                    isLive,
                    streamId,
                    menuIdToOpen.toString(),
                    optionId,
                    playlistId,
                    seriesId,
                    seasonId
                )
            }
        }
    }

    override fun isValidNotification(): Boolean {
        // A missing response counts as not valid.
        return notificationResponse?.isValidNotification()?:false
    }

    override fun onResume() {
        notificationResponse?.let {
            if (it.isValidNotification()) {
                // The comparison with false means a null presenter makes the condition false. In
                // that case the else branch runs and deeplinks to the splash screen instead of
                // opening login.
                if (presenter?.isUserLoggedInWithRegularAccount() == false) {

                    // When login was already opened once, a later resume for a logged-out user
                    // does nothing.
                    if (!alreadyOpenedLogin) {
                        alreadyOpenedLogin = true
                        deeplinkActions?.openLoginActivity()
                    }
                } else {
                    deeplinkActions?.deeplinkToSplashScreenActivity()
                }
            }
        }
    }

    override fun onPause() {}

    override fun onStart() {}

    override fun onStop() {}

    override fun onDestroy() {}
}
