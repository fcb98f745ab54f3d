/*
 * Shows a live event's details and acts on its buttons, with LiveEventDetailsPresenter doing the
 * fetching and answering through the view callbacks. onCreate builds DetailsAssetParams from the
 * intent extras and asks for the details. showAssetDetailsFrom stores the answer and starts the
 * status tracker once. Status changes, reminder changes and favourite results all end in
 * showButtons, which rebuilds the list from the stored response, eventStatus and hasReminder, so
 * every redraw reads those three fields. Clicks return through onConditionalButtonClicked, and a
 * sign-in or subscription that succeeds fetches the details again.
 */
package uk.brinerix.template.mvp.liveEvents

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.managers.LiveEventsUpdateTracker
import uk.brinerix.template.managers.LiveEventsUpdateTracker.EventStatus
import uk.brinerix.template.managers.NotificationManager
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.details.DetailsAssetParams
import uk.brinerix.template.mvp.details.SubscriptionsDialogFragment
import uk.brinerix.template.mvp.liveEvents.player.LiveEventPlayerActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.TimeUtils

/**
 * The details of a live event: its image, title, status and description, and the buttons that
 * the event's state allows ([LiveEventDetailsPresenter.filterFullButtons]): play (live, or its
 * recording once finished), favourite, rate, trailer, subscribe, share, sign in, more info and a
 * reminder of its start. The status is asked again as often as the event's closeness calls for.
 */
class LiveEventDetailsActivity : BaseActivity(), LiveEventDetailsView, ConditionalButtonClickListener,
    PopupUtils.StarRatingPopupCallbacks {

    /**
     * Created on first use with this activity as its view; onDestroy detaches it.
     */
    private val presenter by lazy { LiveEventDetailsPresenter(this) }

    /**
     * Set in onCreate before loadDetails runs, so every later use finds it initialised;
     * showAssetDetailsFrom overwrites its name and type with the fetched ones.
     */
    private lateinit var detailsAssetParams: DetailsAssetParams
    /**
     * The last details answer, null until the first arrives; showButtons and the click handler do
     * nothing while it is null.
     */
    private var assetResponse: AssetResponse? = null
    /**
     * Created by the first details answer with this activity's lifecycle; later answers reuse it
     * rather than adding a second tracker.
     */
    private var updateTracker: LiveEventsUpdateTracker? = null
    /**
     * The status last shown. onEventStatus ignores a repeat of it, and play picks the recording
     * player only when it is FINISHED.
     */
    private var eventStatus: EventStatus? = null
    /**
     * Only chooses the reminder button's title; the reminder callbacks below set it.
     */
    private var hasReminder = false
    /**
     * Kept so a second tap on rate opens no second popup, and so it can be dismissed after rating
     * or on destroy.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * The toast on screen, cancelled before the next one is shown so messages replace each other
     * instead of queueing.
     */
    private var toast: Toast? = null

    private lateinit var loading: ProgressBar
    private lateinit var buttonsList: RecyclerView

    /**
     * Only a RESULT_OK sign-in fetches the details again; any other result leaves the screen as it
     * is.
     */
    private val loginLauncher = AppUtils.createLoginLauncher(this) { result ->
        if (result.resultCode == Activity.RESULT_OK) loadDetails()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_event_details)
        setupActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! fails at once if the layout lacks the view, rather than on first use.
        loading = findViewById<ProgressBar>(R.id.loading_pb)!!
        buttonsList = findViewById<RecyclerView>(R.id.buttons_rv)!!.apply {
            layoutManager = LinearLayoutManager(this@LiveEventDetailsActivity)
        }

        // A missing id extra becomes -1; name, type and playlist id may be null.
        detailsAssetParams = DetailsAssetParams.createDetailsAssetParams(
            assetId = intent.getIntExtra(ARG_ASSET_ID, -1),
            assetName = intent.getStringExtra(ARG_ASSET_NAME),
            assetType = intent.getStringExtra(ARG_ASSET_TYPE),
            playlistId = intent.getStringExtra(ARG_PLAYLIST_ID)
        )
        // A placeholder title from the intent, replaced by the asset's own name once the details
        // arrive.
        title = detailsAssetParams.assetName ?: ""
        loadDetails()
    }

    private fun loadDetails() {
        // Passes EventStatus.ALL's string as the status argument; the same call serves first load
        // and every reload.
        presenter.getAssetDetails(detailsAssetParams, EventStatus.ALL.string)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The popup is dismissed so it does not outlive its window, and the presenter is detached
        // after the activity's own teardown.
        popupWindow?.dismiss()
        presenter.detach()
    }

    //region LiveEventDetailsView

    override fun showAssetDetailsFrom(response: AssetResponse) {
        // Stored even when it carries no asset, so later redraws and clicks use the newest answer.
        assetResponse = response
        val asset = response.dataAsset ?: return
        // Keeps the params in step with the server, so favourite, rating and status requests use
        // the fetched name and type.
        detailsAssetParams.updateAssetParams(asset.name, asset.type)
        title = asset.name ?: ""
        findViewById<TextView>(R.id.event_title_tv)?.text = asset.name
        findViewById<TextView>(R.id.event_description_tv)?.text = asset.detailsDescription
        ImageUtils.setImage(findViewById<ImageView>(R.id.event_image_iv), asset.image?.imageUrl)

        // The status is asked again on every tick of the tracker, whose pace follows the status.
        if (updateTracker == null) {
            // eventStart is scaled by 1000 here, as in every use in this class, before it reaches
            // the tracker.
            updateTracker = LiveEventsUpdateTracker(lifecycle, asset.eventStart * 1000, 0L).also { tracker ->
                tracker.addListener(EventStatus.ALL) { presenter.getEventStatus(detailsAssetParams) }
                // Shows the tracker's present status at once instead of waiting for its first
                // tick; onEventStatus also draws the buttons.
                onEventStatus(tracker.getCurrentStatus())
            }
        } else {
            // A reload (after sign-in or subscription) keeps the running tracker and only redraws
            // the buttons with the new answer.
            showButtons()
        }
        // Checks for an existing reminder so the reminder button gets the right title.
        response.data?.let { presenter.checkReminderAlreadyAdded(it) }
    }

    override fun onStatusUpdated(status: String?) {
        // Matches the server text against each EventStatus string; if none matches, "canceled"
        // still maps to CANCELLED, and any other text is dropped without a redraw.
        val newStatus = EventStatus.values().firstOrNull { it.string == status }
            ?: if (status == "canceled") EventStatus.CANCELLED else null
        newStatus?.let {
            // The tracker is told as well, so its pace follows the status the server reports.
            updateTracker?.setCurrentStatus(it)
            onEventStatus(it)
        }
    }

    private fun onEventStatus(status: EventStatus) {
        // A repeated status redraws nothing, which keeps the status line and button list from
        // being rebuilt on every tick.
        if (status == eventStatus) return
        eventStatus = status
        // The when is an expression over the enum, so it must name every EventStatus; a new value
        // will not compile until it is placed here.
        val statusText = when (status) {
            EventStatus.PRE_1HOUR, EventStatus.PRE_10MINUTES, EventStatus.PRE_START -> R.string.event_status_upcoming
            EventStatus.DELAYED -> R.string.event_status_delayed
            EventStatus.AVAILABLE, EventStatus.DISCONNECTED -> R.string.event_status_live
            EventStatus.CANCELLED -> R.string.event_status_cancelled
            EventStatus.PROCESSING_VOD, EventStatus.FINISHED, EventStatus.ENDED -> R.string.event_status_ended
            // ERROR and ALL have no text, so the status line is emptied (start is also empty for
            // them).
            EventStatus.ERROR, EventStatus.ALL -> null
        }
        // An upcoming event shows when it starts.
        val start = if (statusText == R.string.event_status_upcoming)
            " · " + TimeUtils.formatDateAndTime((assetResponse?.dataAsset?.eventStart ?: 0) * 1000, Locale.getDefault()) else ""
        // For example, PRE_10MINUTES shows the translated upcoming text, then " · " and the
        // formatted start time.
        findViewById<TextView>(R.id.event_status_tv)?.text = (statusText?.let { presenter.loadString(getString(it)) } ?: "") + start
        // Redrawn on each change because filterFullButtons takes the status.
        showButtons()
    }

    private fun showButtons() {
        // Nothing to draw before the first details answer.
        val response = assetResponse ?: return
        // A layout without buttons gives an empty list, so the adapter is still replaced with an
        // empty one.
        val unfiltered = response.data?.screen?.layout?.buttonsPositioning?.unfilteredFullButtons ?: emptyList()
        // Only ConditionalButtonImpl items are kept, as the adapter and click callback work with
        // that type.
        val buttons = presenter.filterFullButtons(response, eventStatus, unfiltered)
            .filterIsInstance<AssetLayout.ConditionalButtonImpl>()
        // The title is written onto the button object itself before the adapter is built.
        buttons.firstOrNull { it.action == ACTION_REMINDER }?.title = reminderTitle()
        // A new adapter is made on every redraw rather than updating the old one; the favourite
        // icon comes from presenter.isFavourite.
        buttonsList.adapter = ConditionalButtonsAdapter(this, ConditionalButtonsAdapter.ViewType.DETAILS_A_LIVE,
            buttons, null, this, presenter.checker.canWatch, false).apply {
            setUseOnImage(ACTION_FAVORITE, presenter.isFavourite)
        }
    }

    private fun reminderTitle(): String =
        presenter.loadString(getString(if (hasReminder) R.string.remove_reminder else R.string.add_reminder))

    override fun displayUserRating(userRating: Int) {
        // Only a positive rating is shown, so 4 gives "★ 4" while 0 clears the text.
        findViewById<TextView>(R.id.event_rating_tv)?.text = if (userRating > 0) "★ $userRating" else ""
    }

    override fun onVideoInfo(eventVideoInfo: VideoInfoResponse?, vodVideoInfo: VideoInfoResponse?) {
        // The players fetch the streams they play themselves.
    }

    /**
     * A stored reminder whose start differs from the event's current start (scaled by 1000) is
     * updated and its notification scheduled again; an event start of 0 skips this. The button is
     * redrawn either way.
     */
    override fun onReminderExistsUpdateButton(reminder: LiveEventReminder) {
        hasReminder = true
        // A rescheduled event moves its reminder too.
        val startTime = (assetResponse?.dataAsset?.eventStart ?: 0L) * 1000
        if (startTime > 0 && startTime != reminder.startTimeInMills) {
            presenter.updateReminderIfExist(reminder.copy(startTimeInMills = startTime))
            assetResponse?.data?.let { NotificationManager.scheduleNotificationFromLiveEvent(it) }
        }
        showButtons()
    }

    /**
     * This and onReminderNotFound make the reminder button a toggle: an existing reminder is
     * removed with its notification, a missing one is added with a notification scheduled.
     */
    override fun onReminderFound(reminder: LiveEventReminder, assetData: AssetResponse.Data) {
        NotificationManager.removeNotificationFromLiveEvent(assetData)
        presenter.removeLiveReminder(reminder.id)
        onReminderRemoved()
    }

    override fun onReminderNotFound(assetData: AssetResponse.Data) {
        // Data with no asset adds nothing and shows no toast.
        val asset = assetData.asset ?: return
        NotificationManager.scheduleNotificationFromLiveEvent(assetData)
        // Missing name and notification text become empty strings; the start is scaled by 1000.
        presenter.addLiveReminder(LiveEventReminder(asset.id, asset.name ?: "", asset.notificationsDescription ?: "", asset.eventStart * 1000))
        onReminderAdded()
    }

    override fun onReminderAdded() {
        hasReminder = true
        showToastMessage(presenter.loadString(getString(R.string.reminder_added)))
        showButtons()
    }

    override fun onReminderRemoved() {
        hasReminder = false
        showToastMessage(presenter.loadString(getString(R.string.reminder_removed)))
        showButtons()
    }

    override fun showToastMessage(message: String?) {
        // Null or empty messages are dropped, so a missing translation shows nothing.
        if (message.isNullOrEmpty()) return
        toast?.cancel()
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * Each favourite result redraws the buttons, so the icon follows presenter.isFavourite even
     * after a failure.
     */
    override fun onFavouriteAdd() = showButtons()

    override fun onFavouriteRemoved() = showButtons()

    override fun onFavouriteFailed() = showButtons()

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        (buttonsList.adapter as? ConditionalButtonsAdapter)?.setUseOnImage(ACTION_FAVORITE, isFavourite)
    }

    override fun displayLoading(isLoading: Boolean) {
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onError(error: Error?) {
        // Hides loading before the message, since a failed request may leave it showing.
        displayLoading(false)
        showToastMessage(error.getDescriptionOrDefault())
    }

    //endregion

    //region buttons

    override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        // Clicks before the details arrive, or on an answer without an asset, do nothing; unknown
        // actions fall through the when.
        val response = assetResponse ?: return
        val asset = response.dataAsset ?: return
        when (button?.action) {
            "play" -> play(response)
            ACTION_FAVORITE -> requireSignIn {
                // While a favourite request runs, further taps are ignored so add and remove
                // cannot overlap.
                if (!presenter.isFavouriteProcessing) {
                    if (presenter.isFavourite) presenter.removeFromFavourites(detailsAssetParams)
                    else presenter.addToFavourites(detailsAssetParams)
                }
            }
            "rate" -> requireSignIn {
                // A popup already on screen is left alone.
                if (popupWindow?.isShowing != true) {
                    popupWindow = PopupUtils.showPopupStarRating(this, asset.name, this, presenter, presenter.userRating)
                }
            }
            "trailer" -> playTrailer(response)
            "subscribe" -> requireSignIn {
                val dialog = SubscriptionsDialogFragment.newInstance(asset)
                // Only a successful subscription closes the dialog and reloads; otherwise the
                // dialog stays open.
                dialog.setOnSubscriptionCallback(object : SubscriptionsDialogFragment.OnSubscriptionCallback {
                    override fun onSubscribed(isSubscribed: Boolean) {
                        if (isSubscribed) {
                            dialog.dismiss()
                            loadDetails()
                        }
                    }
                })
                dialog.show(supportFragmentManager, "subscription_dialog")
            }
            "share" -> share(asset.name, asset.socialUrl)
            "signin" -> startLogin()
            "more_info" -> PopupUtils.showMoreInfoPopup(this, response.data?.screen?.layout, asset, null,
                presenter.appSettings?.userConfigurations?.profileFeatures?.rating == 1, presenter)
            // Whether this adds or removes is decided by the presenter's search, which answers
            // through onReminderFound or onReminderNotFound.
            ACTION_REMINDER -> response.data?.let { presenter.searchLiveReminder(it) }
        }
    }

    /**
     * The entitlement check stays with the checker: a live event plays live, or as its recording
     * once finished, only when the checker allows it.
     */
    private fun play(response: AssetResponse) {
        if (!presenter.checker.canPlay) {
            showToastMessage(presenter.loadString(getString(R.string.not_entitled)))
            return
        }
        // Only FINISHED opens the recording player; every other status, ENDED and PROCESSING_VOD
        // included, opens the live event player.
        if (eventStatus == EventStatus.FINISHED) {
            PlayerActivity.startActivity(this, response)
        } else {
            LiveEventPlayerActivity.startActivity(this, response)
        }
    }

    private fun playTrailer(response: AssetResponse) {
        val asset = response.dataAsset ?: return
        // The trailer plays as a one-item list, with PlayerActivity in trailer mode.
        val trailer = PlayerContent(asset.id.toString(), asset.image?.imageUrl, asset.name, asset.playlistId,
            asset.type, false, true, false, asset)
        startActivity(PlayerActivity.createIntent(this)
            .putExtra(PlayerActivity.ARG_VIDEOS, Parcels.wrap(arrayListOf(trailer)))
            .putExtra(PlayerActivity.ARG_TRAILER_MODE, true)
            .putExtra(PlayerActivity.ARG_ASSET_TYPE, asset.type))
    }

    private fun share(assetTitle: String?, assetUrl: String?) {
        // "{{TITLE}}" in the translated message is replaced by the title, or removed when the
        // title is null.
        val subject = presenter.loadString(getString(R.string.share_action_message)).replace("{{TITLE}}", assetTitle ?: "")
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The shared text is the social URL alone and may be null.
            putExtra(Intent.EXTRA_TEXT, assetUrl)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TITLE, subject)
        }
        startActivity(Intent.createChooser(shareIntent, presenter.loadString(getString(R.string.share_action_title))))
    }

    private fun requireSignIn(action: () -> Unit) {
        // Only a regular signed-in account runs the action; anyone else sees the login-required
        // toast, and the action is not run after signing in.
        if (presenter.isUserLoggedInWithRegularAccount()) action()
        else showToastMessage(presenter.loadString(getString(R.string.login_required_key)))
    }

    private fun startLogin() {
        // Picks the OAuth screen when presentOAuth says so, else the login screen; the result
        // returns through loginLauncher.
        val intent = Intent(this, if (OAuthEmptyActivity.presentOAuth()) OAuthEmptyActivity::class.java else LoginActivity::class.java)
        loginLauncher?.launch(intent)
    }

    override fun onContentRated(rating: Float) {
        popupWindow?.dismiss()
        // The rating is truncated, so 3.5 stars is sent as 3.
        presenter.setUserRating(detailsAssetParams, rating.toInt())
    }

    //endregion

    companion object {
        /**
         * Intent extra keys read in onCreate.
         */
        const val ARG_ASSET_ID = "ARG_ASSET_ID"
        const val ARG_ASSET_NAME = "ARG_ASSET_NAME"
        const val ARG_ASSET_TYPE = "ARG_ASSET_TYPE"
        const val ARG_PLAYLIST_ID = "ARG_PLAYLIST_ID"
        /**
         * Compared with each button's action string.
         */
        private const val ACTION_FAVORITE = "favorite"
        private const val ACTION_REMINDER = "reminder"
    }
}
