/*
 * Runs a live TV screen with a player view, a clock and a vertical channel list, with the
 * presenter and base class handling data and playback. onCreateView asks the presenter for the
 * EPG, and displayContent builds the list and selects the starting channel as if it were tapped. A
 * tap stores nextChannelId and asks for an entitlement check. onPinCheck resolves that id to a
 * channel and requests video info, and onVideoInfo starts the stream and highlights the row.
 * Touches and list scrolls restart a timer whose runnable hides the top bar.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import kotlin.jvm.JvmStatic
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LivePlayerFChannelsAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.databinding.FragmentLivePlayerFBinding
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.TimeUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

class LivePlayerFFragment : BaseLivePlayerFragment() {

    /**
     * Set in onCreateView; every use goes through safe calls, so UI updates do nothing while it is
     * null.
     */
    private var binding: FragmentLivePlayerFBinding? = null
    /**
     * Content last passed to onVideoInfo; the analytics lambda and the cast background image read
     * it.
     */
    var currentContent: Contents? = null

    /**
     * The lambda is read at call time, so analytics always sees the latest currentContent, while
     * playerView is captured once, on first access.
     */
    private val firebaseAnalyticsData by lazy {
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(
            FirebaseAnalyticsDataFactory.PlayerType.LIVE,
            { currentContent },
            this.playerView
        )
    }

    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData
        get() = firebaseAnalyticsData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentLivePlayerFBinding.inflate(inflater)
        // Shows the time at once; getUpdateUiDisposable refreshes it on each minute change.
        binding?.timeTv?.text = TimeUtils.formatDateAndTimeNow()

        binding?.backButton?.setOnClickListener { activity?.onBackPressed() }
        presenter?.loadEpgContent(true)

        playerView = binding?.playerSnippet?.playerView
        // Returns true for every event, so the view's own click handling is skipped; ACTION_UP
        // calls performClick itself, then restarts the hide timer and toggles the controls.
        playerView?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                cancelControlsTimer()
            }
            if (event.action == MotionEvent.ACTION_UP) {
                playerView?.performClick()
                restartControlsTimer()
                showHideControllers(binding?.topBar?.visibility == View.VISIBLE)
            }
            true
        }

        // Removing before adding keeps a single registration if this runs again on the same
        // RecyclerView.
        binding?.channelsRv?.removeOnScrollListener(recyclerOnScrollListener)
        binding?.channelsRv?.addOnScrollListener(recyclerOnScrollListener)

        // Runs after playerView is assigned above.
        initPlayer()

        return binding?.root
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.toolbar -> {
                restartControlsTimer()
                showHideControllers(binding?.topBar?.visibility == View.VISIBLE)
            }
            R.id.back_button -> activity?.onBackPressed()
        }
    }

    override fun showTapToCast() = Unit

    override fun displayContent(epgData: EpgResponse.Data?, onNowData: EpgResponse.Data?) {
        this.epgData = epgData
        this.onNowData = onNowData


        binding?.channelsRv?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val adapter = LivePlayerFChannelsAdapter(channelList) {  contents: Contents, channelPosition: Int ->
            onChannelItemClicked(contents, channelPosition)
        }
        binding?.channelsRv?.adapter = adapter
        binding?.channelsRv?.setHasFixedSize(true)

        // Prefers the playing channel's id and falls back to channelId; getOrNull below skips the
        // auto-select when the position is outside the list.
        val channelPosition = adapter.getPositionById(_currentChannel?.id ?: channelId)
        adapter.setSelectedChannelPosition(channelPosition)

        // The starting channel goes through the same login and entitlement checks as a user tap.
        channelList.getOrNull(channelPosition)?.let {
            onChannelItemClicked(it, channelPosition)
        }
    }

    override fun showEntitlePopup(type: PopupUtils.PopupPlaybackType?, contentToPlay: Contents?) {
        // This is not used here

    }

    override fun onItemClicked(widget: BasicWidget?, playListId: String?, position: Int, clickedObject: Contents?) {

    }

    override fun onServerStoppedStreamingError(message: String?) {

    }

    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
        currentContent = content

        if (onNowData != null && videoInfoResponse != null) {
            // Clears the on-now playlist name and copies the layout that getPlayerLayout returns
            // from the video info screen.
            onNowData?.blocks?.get(0)?.content?.get(0)?.playlist?.name = ""

            if (videoInfoResponse.data?.screen != null) {
                onNowData?.blocks?.get(0)?.content?.get(0)?.layout =
                    videoInfoResponse.data?.screen?.blocks?.get(0)?.content?.get(0)?.layout
            }
        }

        // currentContent is already updated above, but playback is not restarted when a channel is
        // set and the new content is null, has the same id (e.g. 5 and 5) or there is no player
        // view.
        if (_currentChannel != null && (content == null || _currentChannel?.id == content.id || playerView == null)) {
            return
        }

        _currentChannel = content
        // Uses the content id as a Long, or -1 when the content or its id is null.
        bookmarksObserver?.changeAssetId(content?.id?.toLong() ?: -1, playerView)
        if (videoInfoResponse?.data?.stream != null) {
            playerView?.playVideo(videoUrl = videoInfoResponse.data?.stream?.url.orEmpty(), videoExtension = null, seekTo = 0L)
        }
        playerView?.resume()
        // Highlights and scrolls to currentContentPosition in the list.
        showInfo(currentContentPosition)
    }

    /**
     * On success, finds the channel whose id matches the pending nextChannelId and requests its
     * video info; on failure, reports the message as an error. Either way the pending id is reset
     * so a later result cannot reuse it.
     */
    override fun onPinCheck(successful: Boolean, message: String?) {
        displayLoading(false)
        if (successful) {
            if (popupWindow.isShowing) popupWindow.dismiss()
            val content = ListUtils.findFirstOrNull(channelList) {
                    item -> item.id == nextChannelId
            }
            presenter?.getVideoInfo(content)
        } else {
            onError(Error(message))
        }

        nextChannelId = -1
    }

    override fun onChannelItemClicked(content: Contents, position: Int) {
        // Tapping the channel already playing clears the pending id and does nothing else.
        if (_currentChannel != null) {
            if (_currentChannel == null || _currentChannel?.id == content?.id) {
                nextChannelId = -1
                return
            }
        }

        // When config requires login and the user is logged out, shows a toast and cancels the
        // pending channel.
        if (LocalConfigUtils.requiresAuthToPlayFullVideo()) {
            if (presenter?.isUserLoggedIn() == false) {
                showToastMessage(loadStringFromId(R.string.login_required_playback_key))
                nextChannelId = -1
                return
            }
        }

        // Stored before the entitlement check so onPinCheck can look the channel up by id.
        nextChannelId = content?.id ?: -1
        presenter?.checkEntitlements(content)
    }

    /**
     * Recomputed from epgData on each access; an empty list when any step of the path is null.
     */
    override val channelList: List<Contents>
        get() = epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents ?: ArrayList()

    /**
     * Hides the controls only if the top bar is still visible when the timer fires.
     */
    override val hideControlsRunnable: Runnable
        get() = Runnable {
            if (binding?.topBar?.visibility == View.VISIBLE) {
                showHideControllers(true)
            }
        }

    override fun getUpdateUiDisposable(): Disposable {
        return TimeUtils.onEachMinuteChanged {
            binding?.timeTv?.text = TimeUtils.formatDateAndTimeNow()
        }
    }

    override fun onRecyclerScrolled() {
        restartControlsTimer()
    }

    /**
     * Comes from onNowData, whose layout onVideoInfo may overwrite.
     */
    override fun getPlayerLayout(): Layout? {
        return onNowData?.blocks?.get(0)?.content?.get(0)?.layout
    }

    /**
     * With a null menuOrientation, the nullable equals returns false, so the action bar is left
     * unchanged.
     */
    override fun toggleUiVisibility(hide: Boolean) {
        val compatActivity = activity as? AppCompatActivity ?: return
        val actionBar = compatActivity.supportActionBar
        if (hide) {
            binding?.topBar?.visibility = View.GONE
            if (actionBar != null) {
                val menuOrientation = presenter?.appSettings?.menuOrientation
                if (menuOrientation.equals("home_c", ignoreCase = true)) {
                    actionBar.setDisplayShowHomeEnabled(false)
                    actionBar.setDisplayHomeAsUpEnabled(false)
                }
            }
            // On hide, scrolls the list to the playing channel.
            _currentChannel?.let {
                val position =
                    ListUtils.indexOf(channelList) { item -> item.id == it.id }

                binding?.channelsRv?.scrollToPosition(position)
            }
        } else {
            binding?.topBar?.visibility = View.VISIBLE

            val menuOrientation = presenter?.appSettings?.menuOrientation
            if (menuOrientation.equals("home_c", ignoreCase = true)) {
                actionBar?.setDisplayShowHomeEnabled(true)
                actionBar?.setDisplayHomeAsUpEnabled(true)

                // Only in "home_c" orientation: when config asks for it, the up arrow becomes a
                // close icon.
                if (LocalConfigUtils.useXAsBack()) {
                    actionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                }
            }
        }
    }

    override val currentChannel: Contents?
        get() = if (_currentChannel != null) {
            _currentChannel
        } else null

    /**
     * Does nothing while the channel list is empty.
     */
    private fun showInfo(channelPosition: Int) {
        if (channelList.size < 1) {
            return
        }

        val adapter = binding?.channelsRv?.adapter as? LivePlayerFChannelsAdapter
        adapter?.setSelectedChannelPosition(channelPosition)

        binding?.channelsRv?.scrollToPosition(channelPosition)
    }

    override fun onCastSessionStarted() {
        binding?.playerSnippet?.backgroundImage?.visibility = View.VISIBLE
    }

    override fun onCastStreamLoading() {
        onBuffering()
    }

    override fun onCastSessionEnded() {
        binding?.playerSnippet?.backgroundImage?.visibility = View.GONE
    }

    /**
     * Marks the player ready, shows the content image behind it, opens the expanded cast
     * controller and finishes the activity.
     */
    override fun onCastStreamLoaded() {
        onPlayerReady(true)
        ImageUtils.setImage(binding?.playerSnippet?.backgroundImage, currentContent?.image?.imageUrl)
        showExpandedController()
        activity?.finish()
    }

    override fun onPause() {
        super.onPause()
        val currentActivity = activity
        // Picture-in-picture needs API 24 (N). The player keeps running there when the activity is
        // gone or in PiP; on API 23 it always pauses.
        val isPlayerMinimized = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (currentActivity == null || currentActivity.isInPictureInPictureMode)
        if (!isPlayerMinimized) playerView?.pause()
    }

    override fun onCastError() {
        // Forwards cast failures to the base player error handling with no cause.
        super.onPlayerError(null)
    }

    companion object {

        /**
         * Stores the channel id under "ARG_CHANNEL"; the key must match where the arguments are
         * read.
         */
        @JvmStatic
        fun newInstance(channelId: Int): LivePlayerFFragment {
            val fragment = LivePlayerFFragment()
            val bundle = Bundle()
            bundle.putInt("ARG_CHANNEL", channelId)
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(menuOption: Options?): LivePlayerFFragment {
            val fragment = LivePlayerFFragment()
            val bundle = Bundle()
            bundle.putParcelable("ARG_OPTION", Parcels.wrap(menuOption))
            fragment.arguments = bundle
            return fragment
        }
    }
}
