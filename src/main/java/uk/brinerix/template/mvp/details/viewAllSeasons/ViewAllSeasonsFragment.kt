/*
 * Base fragment for a screen that lists a show's seasons and episodes and starts episode playback.
 * The view model holds the shared `detailsViewData`; presenter callbacks merge their responses
 * into it, and the current episode is read from and written to it. `loadDetailsViewData` starts
 * the fetch and hands each valid result to the subclass through `onLoadDetailsViewData`. An
 * episode click passes through sign-in, entitlement, subscription and parental-PIN checks in that
 * order, then asks the presenter for a stream. The result goes either to casting or to
 * `PlayerActivity`.
 */
package uk.brinerix.template.mvp.details.viewAllSeasons

import android.content.Intent
import android.os.Bundle
import android.widget.PopupWindow

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.util.ArrayList

import org.parceler.Parcels

import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.template.R
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.managers.ParentalControlManager
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.details.DetailsPresenter
import uk.brinerix.template.mvp.details.DetailsView
import uk.brinerix.template.mvp.details.SubscriptionsDialogFragment
import uk.brinerix.template.mvp.details.lifecycleObserver.BookmarkObserver
import uk.brinerix.template.mvp.details.viewData.DetailsViewData
import uk.brinerix.template.mvp.details.viewmodels.DetailsViewModel
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.ViewModelFactory
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Fragment that is responsible for displaying seasons with episodes.
 */
abstract class ViewAllSeasonsFragment : AppVideoFeaturesFragment(), DetailsView,
    SeasonsAdapter.OnSeasonItemClickListener, EpisodesAdapter.OnEpisodeItemClickListener {

    /**
     * Picks the screen variant from a string value.
     */
    enum class ViewType(val value: String) {
        DEFAULT("default"),
        DETAILS_I("details_i");

        companion object {
            /**
             * Matching is exact. "details_i" gives DETAILS_I, while null, "" or "DETAILS_I" all
             * give DEFAULT.
             */
            fun getViewType(viewType: String?): ViewType {
                return when (viewType) {
                    DETAILS_I.value -> DETAILS_I
                    else -> DEFAULT
                }
            }
        }
    }

    protected var accessibilityIDs: DetailsAccessibilityIDs? = null

    /**
     * Season whose episodes were last requested through `loadEpisodes`. It is set only for a
     * non-null season.
     */
    private var currentSeason: Contents? = null

    /**
     * Built on first access with this fragment as the view, so nothing is created until a callback
     * or click needs it.
     */
    protected val detailsPresenter: DetailsPresenter by lazy { DetailsPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl()) }

    /**
     * The view model is scoped to this fragment and survives configuration changes together with
     * the view data it holds.
     */
    protected val detailsViewModel: DetailsViewModel by viewModels { ViewModelFactory.createViewModelFactory(this) }
    /**
     * A getter rather than a stored value, so every read sees the view model's current view data
     * object.
     */
    protected val detailsViewData get() = detailsViewModel.detailsViewData

    /**
     * This is null when another activity hosts the fragment, and then loading and error forwarding
     * quietly do nothing.
     */
    private val viewAllSeasonsActivity get() = (activity as? ViewAllSeasonsActivity)

    /**
     * Starts as an empty popup so it is never null. `displayPinPopup` replaces it each time it
     * runs.
     */
    private var popupWindow = PopupWindow()

    /**
     * The observer gets function references, so it reads the current episode and handler list at
     * the moment it calls them, not when it is built.
     */
    private val bookmarkObserver: BookmarkObserver by lazy { BookmarkObserver(detailsViewModel, ::onBookmarkDisplayed, ::getBookmarksHandlerList) }

    protected abstract fun getBookmarksHandlerList(): List<BookmarkObserver.BookmarkHandler?>

    /**
     * The content whose bookmark the observer shows: the current episode.
     */
    private fun onBookmarkDisplayed(): Contents? = currentEpisode

    /**
     * Called again on every valid emission, not just the first.
     */
    abstract fun onLoadDetailsViewData(viewData: DetailsViewData)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupDownloadView(DownloadSettings.enabledVideoFeaturesAdapterDownloadSettings)
    }

    /**
     * Must run while the fragment has a view, because `viewLifecycleOwner` throws outside that
     * window. The observer also stops with the view.
     */
    protected fun loadDetailsViewData() {
        displayLoading(true)
        detailsViewModel.fetchViewData()

        detailsViewModel.detailsViewLiveData
            .observe(viewLifecycleOwner) { viewData ->
                if (!viewData.isDataValid()) return@observe
                // Runs on every valid emission, but the lifecycle ignores an observer that is
                // already registered, so the bookmark observer is attached once.
                lifecycle.addObserver(bookmarkObserver)
                displayLoading(false)
                onLoadDetailsViewData(viewData)
            }
    }

    /**
     * Each presenter callback passes only its own named argument, so the other stored responses
     * are not handed in.
     */
    override fun updateAccountAssetInfo(accountAssetInfoResponse: AccountAssetInfoResponse?) {
        detailsViewData.updateViewData(detailsViewModel, accountAssetInfoResponse = accountAssetInfoResponse)
    }

    override fun updateAccountEpisodesInfo(accountEpisodesInfoResponse: AccountEpisodesInfoResponse?) {
        detailsViewData.updateViewData(detailsViewModel, accountEpisodesInfoResponse = accountEpisodesInfoResponse)
    }

    override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        detailsViewData.updateViewData(detailsViewModel, assetEntitlementResponse = assetEntitlementResponse)
    }

    //region OnSeasonItemClickListener methods
    override fun onLoadSeasonItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
        loadEpisodes(content)
    }

    private fun loadEpisodes(item: Contents?) {
        if (item != null) {
            currentSeason = item

            // Both values come from the episode playlist widget. A missing link leaves `totalSize`
            // null, while the layout id falls back to -1.
            val episodesNumber = detailsViewData.assetResponse?.episodePlaylistWidget?.playlist?.pagination?.totalSize
            val widgetId = detailsViewData.assetResponse?.episodePlaylistWidget?.layout?.id ?: -1

            // A null season does nothing and leaves `currentSeason` unchanged.
            detailsPresenter.loadEpisodes(item.seriesId, item.id, 1, episodesNumber, widgetId, false)
        }
    }
    //endregion

    //region Play methods
    override fun onPlay(videoInfoResponse: VideoInfoResponse, assetId: String, isPinSuccessful: Boolean) {
        displayLoading(false)
        // The bookmark is looked up by the numeric asset id. An id such as "abc" becomes -1.
        displayStream(videoInfoResponse.data, detailsPresenter.getBookmarkByAssetId(assetId.toIntOrNull() ?: -1, false), isPinSuccessful)
    }

    override fun onConfirmPin(videoInfoResponse: VideoInfoResponse, assetId: String) {
        // A PIN-confirmed play is still reported to `displayStream` with `isPinSuccessful` false.
        onPlay(videoInfoResponse, assetId, false)
    }

    override fun displayStream(data: VideoInfoResponse.Data?, bookmark: Long?, isPinSuccessful: Boolean?) {
        val stream = data?.stream
        // `videoId` holds the bookmark value and is -1L when there is no bookmark.
        val videoId = bookmark ?: -1L

        // `get(0)` throws on an empty blocks or content list, and the catch turns that into a null
        // layout.
        val playerLayout = try {
            data?.screen?.blocks?.get(0)?.content?.get(0)?.layout
        } catch (e: Exception) {
            null
        }

        val videoPlayer = detailsViewData.assetResponse?.data?.asset?.videoProvider

        // Player type precedence is the asset's video provider type if non-empty, then the screen
        // layout type, then the local default. For example, a provider type "" with a null layout
        // type ends at `getDefaultVideoProvider`.
        var playerType = data?.screen?.layout?.type
        if (!videoPlayer?.playerType.isNullOrEmpty()) {
            playerType = videoPlayer?.playerType!!
        }

        if (playerType.isNullOrEmpty()) {
            playerType = LocalConfigUtils.getDefaultVideoProvider()
        }

        // Casting needs both a cast session and a stream. With a session but no stream, the local
        // player opens instead.
        if (isCastSessionAvailable() && stream != null) {
            castVideo(stream.createPlayVideoParams(videoId, detailsViewData.assetResponse?.dataAsset))
        } else {
            detailsPresenter.isEpisodeIdSelected = false
            val intent = PlayerActivity.createIntent(context).apply {
                putExtra("ARG_VIDEOS", Parcels.wrap(getListForPlayer()))
                putExtra("ARG_PLAYER_TYPE", playerType)
                putExtra("ARG_ASSET_TYPE", detailsViewData.assetResponse?.dataAsset?.type)
                putExtra("ARG_PLAYER_LAYOUT", Parcels.wrap(playerLayout))
                // The cast to `Serializable?` selects the `putExtra` overload that accepts a null
                // flag, which the Boolean overload cannot take.
                putExtra("ARG_IS_PIN_SUCCESSFUL", isPinSuccessful as Serializable?)
            }
            startActivityForResult(intent, 13244)
        }
    }
    //endregion

    //region OnEpisodeItemClickListener methods
    override fun onPlayEpisodeItemClicked(episodesList: List<Contents>?, positionToPlay: Int) {
        // An index outside the list throws here. A null list gives a null episode and an id of -1,
        // which the lookup below then fails to find.
        currentEpisode = episodesList?.get(positionToPlay)
        onPlayEpisodeItemClicked(episodesList, episodesList?.get(positionToPlay)?.id ?: -1, detailsViewData.assetResponse?.dataAsset)
    }

    fun onPlayEpisodeItemClicked(episodesList: List<Contents>?, assetIdToPlay: Int, currentContent: Contents?) {
        // An id that matches no episode in the clicked list ends the click silently.
        val episode = ListUtils.findFirstOrNull(episodesList) { item -> item.id == assetIdToPlay } ?: return

        // A non-free episode needs a signed-in, non-anonymous user. Otherwise a sign-in popup is
        // shown and its accept opens login.
        if (!episode.isFreeToPlay &&
            (!detailsPresenter.isUserLoggedIn() || detailsPresenter.isAnonymousUser())
        ) {
            PopupUtils.showPopupPlaybackUnavailable(
                context,
                PopupUtils.PopupPlaybackType.SIGN_IN,
                object : PopupUtils.PlaybackUnavailableCallbacks {
                    override fun onAccept() {
                        startLoginActivity()
                    }

                    override fun onCancel() {
                    }
                })
            return
        }

        // Only an entitlement response whose data list is present and empty counts as not
        // entitled. A null response or null data lets the click pass both checks.
        if (!episode.areStoreProductsAvailable() &&
            detailsViewData.assetEntitlementResponse?.data?.isEmpty() == true
        ) {
            showToastMessage(detailsPresenter.loadString(getString(R.string.not_entitled)))
            return
        }

        // Example: a signed-in user with empty entitlement data and a paid episode that has store
        // products gets the subscribe popup. Without store products, the toast above is shown
        // first.
        if (!episode.isFreeToPlay &&
            detailsViewData.assetEntitlementResponse?.data?.isEmpty() == true
        ) {
            PopupUtils.showPopupPlaybackUnavailable(
                context,
                PopupUtils.PopupPlaybackType.SUBSCRIBE,
                object : PopupUtils.PlaybackUnavailableCallbacks {
                    override fun onAccept() {
                        startSubscribeFlow(currentContent)
                    }

                    override fun onCancel() {
                    }
                })
            return
        }

        // If the parental check shows the PIN popup, playback waits for the PIN flow and does not
        // continue here.
        if (checkForSeriesParentalControl(episodesList, assetIdToPlay)) return

        playEpisodes(assetIdToPlay)
    }

    /**
     * The episode is looked up again in the asset's own episode playlist, not in the list passed
     * to the click handler.
     */
    private fun playEpisodes(assetIdToPlay: Int?) {
        val episodesList = detailsViewData.assetResponse?.episodePlaylist

        val episode = ListUtils.findFirstOrNull(episodesList) { item -> item != null && item.id == assetIdToPlay }

        // A missing episode, or one without a stream of type "stream", reports a null error, which
        // `onError` then turns into a generic message.
        if (episode == null || episode.getStreamFromType("stream") == null) {
            onError(null)
            return
        }

        detailsPresenter.getStream(
            episode.id.toString(),
            episode.getStreamFromType("stream")?.id,
            episode
        )
    }

    /**
     * The dialog closes itself only on a successful subscription and stays open otherwise.
     */
    fun startSubscribeFlow(currentContent: Contents?) {
        val dialog = SubscriptionsDialogFragment.newInstance(currentContent)

        dialog.setOnSubscriptionCallback(object : SubscriptionsDialogFragment.OnSubscriptionCallback {
            override fun onSubscribed(subscribed: Boolean) {
                if (subscribed) {
                    dialog.dismiss()
                }
            }
        })

        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        dialog.show(childFragmentManager, "subscription_dialog")
    }

    /*
    * Looks up the current episode in the episodes playlist, falling back to the current episode
    * and then to the asset itself.
    * */
    private fun getListForPlayer(): ArrayList<PlayerContent?> {
        // Always returns a list with exactly one entry.
        val episodesList = detailsViewData.assetResponse?.episodePlaylist

        val playerContentList = ArrayList<PlayerContent?>()
        // The playlist lookup matches only when `currentEpisode` is set. Otherwise it falls
        // through to `currentEpisode` and then to the asset.
        val asset = ListUtils.findFirstOrNull(episodesList) { item -> if (item != null) currentEpisode != null && item.id == currentEpisode?.id else false }
            ?: currentEpisode
            ?: detailsViewData.assetResponse?.dataAsset

        // With no asset at all, the id becomes the string "null" and the image becomes "no image",
        // because `let` runs even on null.
        val playerContent = PlayerContent(
            asset?.id.toString(),
            asset?.image.let { image -> if (image == null) "no image" else image.imageUrl },
            asset?.name,
            asset?.getFormattedMultipleInfoFields(true),
            asset?.playlistId,
            "",
            isLive = false,
            isTrailer = false,
            isOfflineMode = false,
            content = asset
        )
        playerContentList.add(playerContent)
        return playerContentList
    }

    /**
     * Returns true when the PIN popup was shown, telling the caller to stop.
     */
    private fun checkForSeriesParentalControl(episodesList: List<Contents>?, assetIdToPlay: Int?): Boolean {
        if (ParentalControlManager.showPopupForSeries(detailsPresenter, episodesList, assetIdToPlay)) {
            displayPinPopup()
            return true
        }

        return false
    }

    private fun displayPinPopup() {
        // The popup's callbacks only pass the entered PIN on to the presenter. The popup returned
        // is kept in `popupWindow`.
        popupWindow = PopupUtils.displayInsertPinPopup(
            context,
            detailsPresenter.loadString(getString(R.string.insert_pin_key)),
            detailsPresenter.loadString(getString(R.string.pin_key)),
            detailsPresenter.loadString(getString(R.string.confirm)),
            detailsPresenter.loadString(getString(R.string.cancel)),
            detailsPresenter.loadString(getString(R.string.pin_length_wrong_key)),
            object : PopupUtils.ParentalPinPopupCallbacks {
                override fun onPinCheck(
                    pin: String,
                    episodesList: List<Contents>?,
                    positionToShow: Int,
                    episode: Contents?
                ) {
                    detailsPresenter.checkParentalPinForEpisodes(
                        pin,
                        episodesList,
                        positionToShow,
                        episode
                    )
                }

                override fun onPinInserted(insertedPin: String) {
                    detailsPresenter.checkParentalPin(insertedPin)
                }

                override fun onPopupDismiss() {
                }
            },
            ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(
                PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(
                    context
                )
            ))
    }

    /**
     * Opens `OAuthEmptyActivity` when `presentOAuth` is true and `LoginActivity` otherwise. The
     * login intent is built either way.
     */
    fun startLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(if (OAuthEmptyActivity.presentOAuth()) Intent(context, OAuthEmptyActivity::class.java) else intent)
    }
    //endregion

    //region DetailsView methods
    override var currentEpisode: Contents?
        get() = detailsViewData.episode
        set(currentEpisode) {
            // The episode has no backing field here. Setting it stores it in the view data, so the
            // bookmark observer and `getListForPlayer` see the change.
            detailsViewData.updateViewData(detailsViewModel, episode = currentEpisode)
        }

    /**
     * The new list replaces the shared playlist contents in place, so later `playEpisodes` lookups
     * search it. If the playlist is null, the list is dropped but the episode is still set.
     */
    override fun setCurrentEpisode(episodesList: List<Contents>?, currentEpisode: Contents?) {
        val playlist = detailsViewData.assetResponse?.episodePlaylistWidget?.playlist
        playlist?.contents = episodesList
        this.currentEpisode = currentEpisode
    }

    /**
     * Only the playlist is replaced. The `currentEpisode` argument is not used.
     */
    override fun updateEpisodeList(episodesList: List<Contents>?, currentEpisode: Contents?) {
        val playlist = detailsViewData.assetResponse?.episodePlaylistWidget?.playlist
        playlist?.contents = episodesList
    }

    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
    }

    override fun onFavouriteAdd() {
    }

    override fun onFavouriteRemoved() {
    }

    override fun onFavouriteFailed() {
    }

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
    }

    override fun displayEpisodes(episodesResponse: EpisodesResponse?, isEntitled: Boolean?, loadLimitedEpisodes: Boolean?) {
    }

    override fun displayPlaylistPage(widget: BasicWidget?, content: List<Contents>?, nextPageUrl: String?) {
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
    }

    override fun updateUserRating(assetId: Int?, rating: Int?) {
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
    }

    override fun setCanUpdateFavourite(canUpdateFavourite: Boolean?) {
    }

    override fun onPinCheck(successful: Boolean?, message: String?) {
    }

    override fun onPinCheckForEpisodes(successful: Boolean?, message: String?, episodes: List<Contents>?, positionToShow: Int?, episode: Contents?) {
    }

    override fun displayLoading(isLoading: Boolean) {
        viewAllSeasonsActivity?.displayLoading(isLoading)
    }

    override fun onError(error: uk.brinerix.template.models.dto.Error?) {
        // A "403" code keeps the server description. Any other code, including null, gets "asset
        // name: error text"; for example "Show: …", or "null: …" when the asset name is missing. A
        // null error skips the assignment and reaches the activity as null.
        error?.description = if (error?.code.equals("403", ignoreCase = true)) {
            error?.description
        } else
            "${detailsViewData.assetResponse?.dataAsset?.name}: ${detailsPresenter.loadString(getString(R.string.error_occurred_key))}"

        viewAllSeasonsActivity?.onError(error)
    }

    override fun showToastMessage(message: String?) {
    }
    //endregion

    companion object {
        /**
         * Both branches build the same subclass. Because the `when` must cover every enum value, a
         * new `ViewType` has to be handled here before the code compiles.
         */
        fun newInstance(viewType: ViewType): ViewAllSeasonsDetailsIFragment {
            return when (viewType) {
                ViewType.DEFAULT -> ViewAllSeasonsDetailsIFragment()
                ViewType.DETAILS_I -> ViewAllSeasonsDetailsIFragment()
            }
        }
    }
}
