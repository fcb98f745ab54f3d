/*
 * Shows a vertical, paged list of episodes, starting from the list that DetailsUtils holds, and
 * adds a download-all menu when opened as a downloads screen. The starting intent's extras set the
 * next-page URL, scale type, accessibility IDs, show name and download mode. Without extras the
 * screen finishes at once. When more rows are needed, loadMoreEpisodes asks the presenter for the
 * page at nextUrl, and onLoadMore appends it and moves nextUrl forward. Picking an episode stores
 * the list back in DetailsUtils and returns the chosen index and the current nextUrl, so the
 * caller can keep paging from here.
 */
package uk.brinerix.template.mvp.details.viewAllEpisodes

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import org.parceler.Parcels
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.EpisodesAdapterDetailsF
import uk.brinerix.template.databinding.ActivityViewAllEpisodesBinding
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.ChannelDataType
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.details.DetailsUtils
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils

class ViewAllEpisodesActivity : BaseActivity(), ViewAllEpisodesView,
        EpisodesAdapter.OnEpisodeItemClickListener {

    /**
     * ARG_NEXT_URL is read from the incoming extras and also written into the result;
     * ARG_SELECTED_EPISODE_INDEX is only written into the result.
     */
    companion object {
        const val ARG_NEXT_URL = "ARG_NEXT_URL"
        const val ARG_SCALE_TYPE = "ARG_SCALE_TYPE"
        const val ARG_IS_DOWNLOAD = "ARG_IS_DOWNLOAD"
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"
        const val ARG_SHOW_NAME = "ARG_SHOW_NAME"
        const val ARG_SELECTED_EPISODE_INDEX = "ARG_SELECTED_EPISODE_INDEX"
        const val ARG_SEASON_NAME = "ARG_SEASON_NAME"
    }

    /**
     * Built on first access, which is the background check in onCreate; detached in onDestroy.
     */
    private val presenter by lazy { ViewAllEpisodesPresenter(this, CmsRepositoryImpl()) }
    private var binding: ActivityViewAllEpisodesBinding? = null

    /**
     * URL of the next page; null means no further page, and loadMoreEpisodes then does nothing.
     */
    private var nextUrl: String? = null
    private var scaleType: String? = null
    private var isDownloadScreen = false
    private var showName: String? = null
    private var accessibilityIDs: DetailsAccessibilityIDs? = null

    /**
     * Last episode whose download button was tapped.
     */
    private var assetToDownload: Contents? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // apply returns the Bundle, so the run block only executes when there are no extras, and
        // it returns before any layout is set.
        intent?.extras?.apply {
            nextUrl = getString(ARG_NEXT_URL, null)
            scaleType = getString(ARG_SCALE_TYPE, "")
            isDownloadScreen = getBoolean(ARG_IS_DOWNLOAD, false)
            // The accessibility IDs arrive wrapped by Parceler and are unwrapped here.
            accessibilityIDs = Parcels.unwrap<DetailsAccessibilityIDs>(getParcelable<Parcelable>(ARG_ACCESSIBILITY_IDS))
            showName = getString(ARG_SHOW_NAME, "")
        } ?: run {
            finish()
            return
        }

        if (isDownloadScreen) {
            setupDownloadView(DownloadSettings.getEnabledVideoFeaturesAdapterDownloadSettings())
        }

        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_view_all_episodes)

        binding?.let { binding ->
            setupActionBar(binding.toolbar)

            accessibilityIDs?.let { ids ->
                setToolbarContentDescription(binding.toolbar, ids.titlePage, false)
            }

            // The adapter is built only when none is attached yet, from the episodes the caller
            // left in DetailsUtils. The observer refreshes the menu so the download-all item
            // reflects the filled list.
            if (binding.episodesRv.adapter == null) {
                binding.episodesRv.layoutManager = LinearLayoutManager(this)
                binding.episodesRv.adapter = EpisodesAdapterDetailsF(Playlist(DetailsUtils.getEpisodesList()),
                        this, accessibilityIDs, this, false, scaleType, 1.667f, LinearLayoutManager.VERTICAL,
                        isDownloadScreen)
                (binding.episodesRv.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
                binding.episodesRv.addViewObserver {
                    invalidateOptionsMenu()
                }
            }

            // Tablets use the horizontal background image and phones the vertical one; without an
            // image the root gets a plain colour.
            if (presenter.isBackgroundImage) {
                if (App.isTablet) {
                    ImageUtils.setImage(binding.backgroundLayout.backgroundIv, presenter.background?.horizontalImage?.urlHorizontal, false)
                } else {
                    ImageUtils.setImage(binding.backgroundLayout.backgroundIv, presenter.background?.verticalImage?.urlVertical, false)
                }
            } else {
                binding.root.setBackgroundColor(presenter.backgroundColor)
            }
        }
    }

    /**
     * Null when there is no binding or the adapter is of another type; callers treat that as
     * having no episodes.
     */
    private fun getEpisodesAdapter() = (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsF)

    /**
     * The download_all item exists only in the downloads menu. Season entries are filtered out, so
     * a playlist holding only seasons hides the item.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.download_all)?.apply {
            val episodesWithUrlOrVideoData = getEpisodesAdapter()
                    ?.playlistData?.filter(checkChildrenContent = true) { item ->
                        item.contentType != ChannelDataType.SEASONS
                    }

            isVisible = !episodesWithUrlOrVideoData.isNullOrEmpty()
            title = presenter.loadString(getString(R.string.download_options_download_all))
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The menu is only inflated in download mode; returning true still lets the menu be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isDownloadScreen) {
            menuInflater.inflate(R.menu.activity_view_all_episodes_downloads_menu, menu)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The callback refreshes the menu once downloadAllVideos reports back; the event is
            // consumed even when there is no adapter.
            R.id.download_all -> {
                getEpisodesAdapter()?.playlistData?.let { playlistData ->
                    downloadAllVideos(playlistData, true) {
                        invalidateOptionsMenu()
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Refreshing after each saved or removed download keeps the download-all item in step with the
     * list.
     */
    override fun onDownloadSaveData(videoData: VideoData?) {
        super.onDownloadSaveData(videoData)
        invalidateOptionsMenu()
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        super.onDownloadRemoveData(videoData)
        invalidateOptionsMenu()
    }

    /**
     * The title is reapplied on every resume and is the downloads text in download mode.
     */
    override fun onResume() {
        super.onResume()
        val episodesTitle = presenter.loadString(getString(R.string.asset_type_episodes))
        title = if (isDownloadScreen)
            presenter.loadString(getString(R.string.downloads_key))
        else
            episodesTitle
        invalidateOptionsMenu()
    }

    override fun displayLoading(displayLoading: Boolean) {
        binding?.loading?.setVisible(displayLoading)
    }

    /**
     * The error's description is shown when online and the no-internet text otherwise; either way
     * the screen closes.
     */
    override fun onError(error: Error?) {
        val msg = error.getDescriptionOrDefault()

        Toast.makeText(this, if (AppUtils.hasInternet()) {
            msg
        } else {
            presenter.loadString(getString(R.string.no_internet))
        }, Toast.LENGTH_SHORT).show()

        finish()
    }

    /**
     * oldPosition is the item count before appending, so the inserted range starts at the first
     * new row. For example, with 20 rows and 10 new ones, rows 20 to 29 are inserted. Null data
     * leaves next null, which ends paging.
     */
    override fun onLoadMore(episodesResponse: EpisodesResponse?) {
        val oldPosition = getEpisodesAdapter()?.itemCount ?: -1
        val next = episodesResponse?.data?.let {
            getEpisodesAdapter()?.addItemsToVisible(it)
            getEpisodesAdapter()?.notifyItemRangeInserted(oldPosition, it.size)
            episodesResponse.pagination?.url?.next
        }

        // Stop paging when there is no next page or the same page is returned again
        nextUrl = if (next != null && next != nextUrl) next else null
    }

    /**
     * The index is -1 when the list is null or doesn't contain the episode. nextUrl goes back so
     * the caller resumes paging after the pages loaded here.
     */
    override fun onClickEpisodeDetails(isPinVerified: Boolean, episodes: List<Contents>?, positionToShow: Int,
                                       episode: Contents?) {
        DetailsUtils.setEpisodesList(episodes)
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(ARG_SELECTED_EPISODE_INDEX, episodes?.indexOf(episode) ?: -1)
            putExtra(ARG_NEXT_URL, nextUrl)
        })
        finish()
    }

    override fun onClickEpisodeDetails(episodes: List<Contents>?, positionToShow: Int) {
    }

    override fun onPlayEpisodeItemClicked(episodes: List<Contents>?, positionToPlay: Int) {
    }

    override fun onShareEpisodeItemClicked(content: Contents?) {
    }

    /**
     * A null content leaves nothing to download.
     */
    override fun onDownloadEpisodeItemClicked(content: Contents?) {
        assetToDownload = content
        assetToDownload?.let { videoData ->
            handleDownloadButtonClick(videoData)
        }
    }

    /**
     * No request is made once nextUrl is null.
     */
    override fun loadMoreEpisodes() {
        nextUrl?.let { presenter.loadMoreEpisodes(it) }
    }

    /**
     * Detaching the presenter stops its callbacks from reaching this destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

}
