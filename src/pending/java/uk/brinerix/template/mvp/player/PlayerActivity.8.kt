package uk.brinerix.template.mvp.player

import android.content.Intent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import java.io.Serializable
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils

@AndroidEntryPoint
class PlayerActivity : Hilt_PlayerActivity(),
    PlayerFirebaseAnalyticsDataView,
    Bookmarkable,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    PlayerView,
    PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback,
    OnLoadMoreListener,
    CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {

    private var content: List<PlayerContent>? = null
    var currentContent: Contents? = null
    internal var viewComponents: PlayerViewComponents? = null
    private lateinit var isUserAuthorized: ListUtils.Predicate<Contents>

    private var playerAdapter: RecyclerView.Adapter<*>? = null
    private var currentPlayingContent: PlayerContent? = null
    private var userInfoBeforeLogin: AccountInfoResponse.AccountData? = null
    private var observer: BookmarksObserver? = null

    private var currentEpisodeId = 0
    private var positionToPlay = 0
    private var previousPositionToPlay = 0
    private var positionBeforeLogin = 0
    internal var relatedAssetPosition = 0

    private var canShowPopup = false
    private var onEntitlementCheck = false
    private var isPinEnteredAlready = false

    private var playerType: PlayerType? = null
    private var assetType: String? = null

    override fun onPinCheck(
        successful: Boolean,
        message: String?,
        assetResponse: AssetResponse?,
        playerContent: PlayerContent?
    ) {
        if (successful && playerContent != null) {
            isPinEnteredAlready = true
            goFullScreen()
            presenter.getVideoInfo(
                playerContent,
                assetResponse?.data?.asset?.getStreamFromType("stream")?.id
            )
            viewComponents?.playerLayoutComponents?.playerView?.setOnTouchListener(this@PlayerActivity)
        } else {
            handlePlayerError(message = message, isError = true) {
                if (playerType === PlayerType.PLAYER_E) {
                    onBackPressed()
                } else {
                    displayPinPopup(assetResponse, playerContent)
                    displayLoading(false)
                    displayVideoLoaded()
                }
            }
        }
    }

    override fun onCheckEntitlements(
        assetEntitlementResponse: AssetEntitlementResponse?,
        assetResponse: AssetResponse?,
        playerContent: PlayerContent?
    ): Boolean {
        fun updateSelectedItem() {
            var expandAlso = false
            if (!content.isNullOrEmpty()) {
                setPositionToPlay(content?.indexOf(currentPlayingContent) ?: -1)

                expandAlso = positionToPlay >= 0 && positionToPlay < (content?.size ?: -1)
                if (expandAlso) currentEpisodeId = content?.get(positionToPlay)?.assetId?.toInt() ?: -1
            }

            playerAdapter?.notifyItemChanged(previousPositionToPlay)
            if (expandAlso) playerAdapter?.notifyItemChanged(positionToPlay)
            expand(positionToPlay)
        }

        if (assetEntitlementResponse?.data.isNullOrEmpty()) {
            positionBeforeLogin = positionToPlay
            userInfoBeforeLogin = presenter.userInfo

            updateSelectedItem()
            displayLoading(false)
            displayVideoLoaded()

            val title: String
            val message: String
            var actionName: String
            var intent: Intent

            if (presenter.isUserLoggedIn && !presenter.isAnonymousUser) {
                title = loadStringOrEmpty(this, R.string.not_entitled_title)
                    .takeIf { it.isNotEmpty() && it != getString(R.string.not_entitled_title) }
                    ?: loadStringOrEmpty(this, R.string.error_occurred_key)

                message = loadStringOrEmpty(this, R.string.not_entitled)
                actionName = loadStringOrEmpty(this, R.string.btn_subscribe)
                intent = Intent(this, SubscriptionPlansActivity::class.java)
            } else {
                title = loadStringOrEmpty(this, R.string.error_occurred_key)
                message = loadStringOrEmpty(this, R.string.details_playback_unavailable_login_description)
                actionName = loadStringOrEmpty(this, R.string.sign_in_key)
                intent = Intent(this, LoginActivity::class.java)
                if (OAuthEmptyActivity.presentOAuth()) intent = Intent(this, OAuthEmptyActivity::class.java)
            }

            if (playerType === PlayerType.PLAYER_E) {
                intent = Intent(this, DetailsActivity::class.java).apply {
                    putExtra("player_mode", actionName.lowercase().replace(" ", ""))
                    putExtra("ARG_ASSET_ID", content?.get(relatedAssetPosition)?.assetId?.toInt() as Serializable?)
                    putExtra("ARG_ASSET_NAME", content?.get(relatedAssetPosition)?.title)
                    putExtra("ARG_ASSET_TYPE", assetType)
                    putExtra("ARG_PLAYLIST_ID", content?.get(relatedAssetPosition)?.playlistId?.toInt() as Serializable?)
                }
                actionName = loadStringOrEmpty(this, R.string.get_access)
            }

            handlePlayerError(title, message, actionName) { startActivity(intent) }
        } else {
            setTitle(assetResponse?.dataAsset)
            setMetadata(assetResponse?.dataAsset)

            (assetResponse?.data?.asset)?.let {
                if (it.id.toString() == (getCurrentPlayingContent()?.assetId ?: "")) {
                    getCurrentPlayingContent()?.content = it
                }
            }

            currentContent = assetResponse?.data?.asset
            if (currentContent != null) {
                getObserver()?.changeAssetId(currentContent?.id?.toLong() ?: -1L, videoView)
            }
            if (currentContent != null) onEntitlementCheck = true

            if (currentPlayingContent != null) {
                currentPlayingContent?.isSelected = false
                previousPositionToPlay = content?.indexOf(currentPlayingContent) ?: -1
                currentPlayingContent = playerContent
                playerContent?.isSelected = true
                if (assetResponse?.data?.asset != null) {
                    currentPlayingContent?.description = assetResponse.data?.asset?.playerDescription
                }
                updateSelectedItem()
            }

            // Parental controls
            if (!isPinEnteredAlready && presenter.hasParentalControlsActive() && presenter.userInfo.parentalControls.setting.id != 0) {
                val setting = presenter.userInfo.parentalControls.setting

                // Blocked when no age rating of the user's country is within the allowed level
                val isBlocked = (assetResponse?.data?.asset?.ageRating ?: emptyList()).none {
                    it.countryCode == setting.countryCode && it.level <= setting.level
                }

                if (isBlocked && canShowPopup) {
                    isUserAuthorized = ListUtils.Predicate { false }

                    displayPinPopup(assetResponse, playerContent)
                    return true
                } else if (isBlocked) {
                    isUserAuthorized = ListUtils.Predicate {
                        if (it.isFreeToPlay) {
                            canShowPopup = true
                            onCheckEntitlements(assetEntitlementResponse, assetResponse, playerContent)
                        } else {
                            presenter.checkEntitlements(
                                assetResponse?.data?.asset?.id.toString() + "",
                                assetResponse,
                                playerContent
                            )
                        }
                        false
                    }
                }
                onPinCheck(true, null, assetResponse, playerContent)
            } else {
                onPinCheck(true, null, assetResponse, playerContent)
            }
        }
        return false
    }

    override fun onError(message: String?) {
        handlePlayerError(message = message, isError = true) {
            if (playerType === PlayerType.PLAYER_E) {
                onBackPressed()
            }
        }
    }

    override fun setTitle(content: Contents?) {
        if (content != null) {
            viewComponents?.title?.apply {
                text = when (playerType) {
                    PlayerType.PLAYER_B, PlayerType.PLAYER_D -> content.name
                    PlayerType.PLAYER_E ->
                        if (content.isMovie) content.name else content.seriesOriginalName

                    else -> text
                }
                visibility = if (!text.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        }
    }
}
