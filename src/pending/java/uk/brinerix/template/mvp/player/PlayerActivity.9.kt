package uk.brinerix.template.mvp.player

import android.text.TextUtils
import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.PlayerBAdapter
import uk.brinerix.template.adapters.PlayerCAdapter
import uk.brinerix.template.adapters.PlayerEAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.extensions.getEpisodeTitleFormatted
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils

@AndroidEntryPoint
class PlayerActivity : Hilt_PlayerActivity(), PlayerFirebaseAnalyticsDataView, Bookmarkable,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener, PlayerView, PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener, VideoSettingsAdapter.OnVideoOptionClickedListener, PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback, OnLoadMoreListener, CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {

    // MARK: Variables

    private var canShowPopup = false
    private var currentPlayingContent: PlayerContent? = null
    private var isContentHighlighted = false
    private var isUserAuthorized: ListUtils.Predicate<Contents>? = null
    private var isOfflineMode = false
    private var nextPageUrl: String? = null
    private var currentEpisodeId = -1
    private var playerAdapter: RecyclerView.Adapter<*>? = null
    private var positionToPlay = -1
    private var previousPositionToPlay = -1
    private var playerType: PlayerType? = null
    private var waitForPopup = false
    private val KEY_LAST_PLAYED_POS = uk.brinerix.template.utils.Keys.KEY_LAST_PLAYED_POS
    private val videoPosRestoreHolderMap: MutableMap<String, Int> = HashMap()
    var currentContent: Contents? = null
    var relatedAssetPosition = -1
    var viewComponents: PlayerViewComponents? = null
    var popupWindow: PopupWindow? = null

    private var onLoginSuccess = false
    private var trailerMode = false

    private var content: MutableList<PlayerContent>? = null

    // MARK: Player View

    override fun setMetadata(content: Contents?) {
        if (content != null) {
            viewComponents?.metadata?.let {
                var genre: CharSequence? = null
                // Only PLAYER_E replaces the metadata text. Every other type, and unmatched
                // content kinds, keep the text already shown.
                if(playerType == PlayerType.PLAYER_E) {
                    if (trailerMode) {
                        genre = if (content.isEpisode()) {
                            content.getSeasonOriginalName()
                        } else {
                            it.text
                        }
                    } else {
                        genre = if (content.isMovie()) {
                            content.getGenrelessMultipleInfo(true, true, false, true)
                        } else if (content.isEpisode()) {
                            content.getEpisodeTitleFormatted()
                        } else {
                            it.text
                        }
                    }
                } else {
                    genre = it.text
                }
                it.text = genre
            }

            viewComponents?.metadata?.let {
                // The view is hidden whenever the final text is empty.
                it.visibility = if (TextUtils.isEmpty(it.text)) View.GONE else View.VISIBLE
            }
        }
    }

    override fun displayRelated(assetsResponse: PlaylistAssetsResponse?, nextPageUrl: String?) {
        // A null page URL, or one equal to the held URL ignoring case, clears the held URL, so the
        // same page is never stored as the next page again.
        if (nextPageUrl == null || nextPageUrl.equals(this.nextPageUrl, true)) {
            this.nextPageUrl = null
        } else {
            this.nextPageUrl = nextPageUrl
        }

        // The paging URL is updated before this return, so trailer mode still tracks it even
        // though no items are added.
        if (trailerMode) return // related videos are not listed in trailer mode

        val relatedVideos: MutableList<PlayerContent> = ArrayList()

        for (item in assetsResponse?.getContents() ?: emptyList()) {
            // The production year is zeroed on every incoming item before its info fields are
            // formatted below.
            item.productionYear = 0
            // The item that is currently playing reuses the existing currentPlayingContent
            // instance, so its state carries over. Other items get a fresh PlayerContent.
            var content = if (currentContent?.id == item.id) currentPlayingContent else
                PlayerContent(
                    "${item.id}",
                    if (item.image != null) item.image.imageUrl else "no image",
                    item.name,
                    item.getFormattedMultipleInfoFields(false ),
                    item.playlistId,
                    "",
                    false,
                    false,
                    isOfflineMode,
                    item
                )
            content?.description = item.playerDescription
            content?.thumbnail = if (item.image != null) item.image.imageUrl else "no image"
            content?.isSelected = currentContent?.id == item.id
            content?.let { relatedVideos.add(it) }
        }

        // The old size is taken before appending, so the insert range starts at the former end.
        // For example, 10 existing items plus 5 new ones notify an insert at 10 with a count of 5.
        val prevSize = content?.size ?: -1
        content?.addAll(relatedVideos)
        playerAdapter?.let {
            // An empty page inserts nothing, so the whole list is refreshed instead.
            if (relatedVideos.isNotEmpty()) it.notifyItemRangeInserted(prevSize, relatedVideos.size)
            else it.notifyDataSetChanged()
            restartControlsTimer()

        }
        // If the playing item is still not in the list, this asks for the next page. Paging
        // continues until the item is found or no page URL remains.
        selectCurrentlyPlayingContent()
        when (playerType) {
            PlayerType.PLAYER_E -> updateRelatedVideosVisibility()
            PlayerType.PLAYER_C -> getFavourites()

            else -> {}
        }

    }

    private fun updateRelatedVideosVisibility() {
        if (playerType == PlayerType.PLAYER_E) {
            // The next and related buttons show only with at least two items. A null list counts
            // as -1 and hides them.
            val displayControls: Boolean = (content?.size ?: -1) > 1

            viewComponents?.nextVideo?.visibility = if (displayControls) View.VISIBLE else View.GONE
            viewComponents?.relatedVideosButton?.visibility = if (displayControls) View.VISIBLE else View.GONE
        }
    }

    override fun displayNoMoreRelated() {
        nextPageUrl = null
    }

    override fun updateFavourites(favouritesList: List<AccountInfoResponse.Favourites?>?) {
        if (favouritesList.isNullOrEmpty()) return

        val assetIds = ArrayList(favouritesList.map { "${it?.assetId}" })

    }

    // MARK: Player Items Click Listener (Related Videos)

    override fun play(playerContentPosition: Int, assetId: String) {
        restartControlsTimer()
        relatedAssetPosition = playerContentPosition
        // Tapping the item already playing does nothing. The one exception is right after a login,
        // which forces a single reload.
        if ((playerContentPosition != positionToPlay || onLoginSuccess)) {
            onLoginSuccess = false

            videoView?.pause()
            displayLoading(true)

            canShowPopup = true
            // The outgoing position is saved before setPositionToPlay overwrites it.
            videoPosRestoreHolderMap[KEY_LAST_PLAYED_POS] = positionToPlay
            previousPositionToPlay = positionToPlay
            setPositionToPlay(playerContentPosition)

            videoView?.setPlayVideoParams(null)
            // The predicate is checked later, against the loaded content. The content passes if it
            // is for kids, fits the user's age, or parental protection is off.
            isUserAuthorized = ListUtils.Predicate {
                it.isKids() || presenter.isUserAuthorized(it.minimumAge) || presenter.isParentalProtectionOff()
            }

            content?.get(playerContentPosition)?.let {
                presenter.getVideo(it,if (trailerMode) PlayerPresenter.VideoType.TRAILER else PlayerPresenter.VideoType.FULL)
            }
            clearPreviousSelection()
            // positionToPlay now holds the tapped position.
            expand(positionToPlay)
            currentEpisodeId = content?.get(positionToPlay)?.assetId?.toInt() ?: -1
        }
    }

    private fun displayPinPopup(assetResponse: AssetResponse, playerContent: PlayerContent) {
        // Any popup already showing is dismissed first, so only one popup is open at a time.
        if (popupWindow?.isShowing == true) popupWindow?.dismiss()

        videoView?.pause()

        popupWindow = PopupUtils.displayInsertPinPopupFromPlayer(
            this,
            presenter.loadString(getString(R.string.insert_pin_key)),
            presenter.loadString(getString(R.string.pin_key)),
            presenter.loadString(getString(R.string.confirm)),
            presenter.loadString(getString(R.string.cancel)),
            presenter.loadString(getString(R.string.pin_length_wrong_key)),
            this,
            assetResponse,
            playerContent
        )

        // Set so that other flows know a PIN popup is pending.
        waitForPopup = true
    }

    override fun expand(playerContentPosition: Int) {
        restartControlsTimer()
        // -1 means no position is selected.
        if (playerContentPosition == -1) return
        var related: RecyclerView? = viewComponents?.relatedVideos
        var adapter = related?.adapter
        // When the view components have no list, the related list may live inside the open popup.
        if (popupWindow != null && popupWindow?.isShowing == true && related == null) {
            related = popupWindow?.contentView?.findViewById(R.id.related_videos_rv)
            adapter = related?.adapter
        }

        // With a null adapter, both safe casts yield null, so this branch does nothing.
        if (adapter == null || adapter is PlayerAAdapter) {
            (related?.adapter as? PlayerAAdapter)?.setPlayingPosition(positionToPlay)
            (adapter as? PlayerAAdapter)?.expand(playerContentPosition)
        } else if (adapter is PlayerBAdapter) {
            (adapter as? PlayerBAdapter)?.select(playerContentPosition)
            (adapter as? PlayerBAdapter)?.setScrollPosition(playerContentPosition)

            // The list jumps to the playing position first. The smooth scroll is posted so it runs
            // after that jump has been laid out.
            related?.scrollToPosition(positionToPlay)
            related?.post(kotlinx.coroutines.Runnable { related.smoothScrollToPosition(playerContentPosition) })
        } else if (adapter is PlayerCAdapter) {
            (adapter as? PlayerCAdapter)?.select(playerContentPosition)

            related?.scrollToPosition(positionToPlay)
            related?.post(kotlinx.coroutines.Runnable { related.smoothScrollToPosition(playerContentPosition) })
        } else if (adapter is PlayerEAdapter) {
            (adapter as? PlayerEAdapter)?.select(playerContentPosition)

            related?.scrollToPosition(positionToPlay)
            related?.post(kotlinx.coroutines.Runnable { related.smoothScrollToPosition(playerContentPosition) })
        }
    }


    override fun subTitleOptionsSelected() {
        moveCCToVisibleArea()
    }

    // MARK: Related

    private fun selectCurrentlyPlayingContent() {
        // The guard makes the highlight happen only once. If the item is not found, the next page
        // is loaded.
        if (!isContentHighlighted) {
            val related: RecyclerView? = viewComponents?.relatedVideos
            setPositionToPlay(
                ListUtils.indexOf(content) {
                    it?.assetId.equals(currentPlayingContent?.assetId, true)
                }
            )
            if (positionToPlay >= 0) {
                related?.scrollToPosition(positionToPlay)
                expand(positionToPlay)
                isContentHighlighted = true
            } else loadMore()
        }
    }

    private fun scrollContentToSelection() {
        val related: RecyclerView? = viewComponents?.relatedVideos
        setPositionToPlay(
            ListUtils.indexOf(content) {
                it?.assetId.equals(currentPlayingContent?.assetId, true)
            }
        )
        // The list scrolls only when the playing item is not already marked selected.
        if (positionToPlay >= 0 && currentPlayingContent?.isSelected == false) {
            related?.scrollToPosition(positionToPlay)
            expand(positionToPlay)
        }
    }

    private fun moveCCToVisibleArea() {
        if (playerType == PlayerType.PLAYER_B) {
            val lp: ConstraintLayout.LayoutParams? = viewComponents?.bottomContainer?.layoutParams as? ConstraintLayout.LayoutParams
            val height = lp?.let {
                // The offset is the container's bottom margin plus the buttons' bottom padding and
                // height. For example, 16 + 8 + 48 = 72 px.
                it.bottomMargin + (viewComponents?.buttonsContainer?.paddingBottom ?: -1) + (viewComponents?.buttonsContainer?.height
                    ?: -1)
            } ?: -1

            videoView?.moveClosedCaptionToVisibleSpace(height)
        }
    }

    private fun restoreCCPosition() {
        // On PLAYER_B, the captions are left where they are while subtitles are off.
        if (videoView?.isSubtitlesEnabled == false && playerType == PlayerType.PLAYER_B) return

        videoView?.restoreClosedCaptionPosition()
    }

}
