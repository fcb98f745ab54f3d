/*
 * Shows downloaded videos from local storage as a grouped list at one of three levels set by
 * DownloadsCollectionViewType: movies and series, the seasons of one series, or the episodes of
 * one season. Each onResume puts the screen back in its loading state and, after a one-second
 * delay, reads the stored items. It then groups them and warms asset lookups on an IO coroutine,
 * and builds DownloadsListAdapter on the main thread. DownloadsItemStateObserver reports when the
 * rows finish loading, and its callback swaps the loading view for the list or the no-content
 * text. onPause cancels both the delayed start and the coroutine scope, so onResume must create a
 * fresh scope before the next load.
 */
package uk.brinerix.template.videoFeatures.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.doOnNextLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentDownloadsBinding
import uk.brinerix.template.extensions.AssetFinderHelper
import uk.brinerix.template.extensions.contentsData
import uk.brinerix.template.extensions.episode
import uk.brinerix.template.extensions.movie
import uk.brinerix.template.extensions.season
import uk.brinerix.template.extensions.series
import uk.brinerix.template.extensions.isEpisode
import uk.brinerix.template.extensions.isMovie
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView

class DownloadsFragment : BaseOptionsFragment(), PopupUtils.DownloadPopupCallbacks {

    private val presenter: BasePresenter = BasePresenter.getInstance()
    /**
     * When false, setToolbarTitle leaves the title untouched.
     */
    private var setActivityTitle: Boolean = false
    private var playlistTitle: String? = null
    /**
     * Holds a series id in the seasons view and a season id in the episodes view; the groupBy and
     * include filters compare it with episode ids.
     */
    private var playlistId: String? = null
    /**
     * Items whose id matches are marked focused and the list scrolls to the first of them; null
     * means nothing is focused and the list starts at position 0.
     */
    private var assetId: String? = null
    internal lateinit var binding: FragmentDownloadsBinding
    private var activityCallbacks: ActivityCallbacks? = null
    private var viewType: DownloadsCollectionViewType? = null
    /**
     * Set false on each onResume and true once the observer's loading callback runs; the observer
     * only delivers that callback while this is false.
     */
    var isDataLoaded = false
    /**
     * Replaced on each onResume and read from the IO coroutine in loadPlaylistItems, so the new
     * scope must be visible across threads.
     */
    @Volatile
    private var loadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The delayed start posted by onResume, kept so onPause can remove it if the screen is left
     * within the delay.
     */
    private var pendingLoad: Runnable? = null

    /**
     * Null until loadPlaylistItems has set the adapter, or while the RecyclerView holds some other
     * adapter type.
     */
    private fun getDownloadsListAdapter(): DownloadsListAdapter? {
        if (binding.downloadsRv.adapter is DownloadsListAdapter) {
            return binding.downloadsRv.adapter as DownloadsListAdapter
        }
        return null
    }

    /**
     * binding is lateinit, so setting this before onCreateView has inflated the layout throws
     * UninitializedPropertyAccessException.
     */
    override var isLoading: Boolean
        get() = super.isLoading
        set(value) {
            super.isLoading = value
            binding.loadingLayout.visibility = if (value) View.VISIBLE  else View.GONE
            // forward the loading state to the hosting activity
            if (activity is AppVideoFeaturesView) {
                (activity as AppVideoFeaturesView?)?.isLoading = value
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //Databinding
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_downloads,
            container,
            false
        )

        arguments?.apply {
            // newInstance stores -1 when no option is given, and a missing key reads as 0; both
            // fail the > 0 check and leave menuOptions null.
            menuOptions = getInt(OPTION_ARG).let {
                if (it > 0) presenter.getOption(it) else null
            }
            setActivityTitle = getBoolean(SET_ACTIVITY_TITLE_ARG)
            playlistId = getString(PLAYLIST_ID_ARG)
            playlistTitle = getString(PLAYLIST_TITLE_ARG)
            assetId = getString(ASSET_ID_ARG)
            // If this argument is missing, viewType stays null, onResume never starts a load, and
            // the loading layout stays on screen.
            viewType = getSerializable(COLLECTION_VIEW_TYPE_ARG) as DownloadsCollectionViewType?
        }

        (activity as? MainActivity)?.apply {
            // Only a MainActivity gets the custom toolbar; any other host falls back to setTitle
            // in setToolbarTitle.
            activityCallbacks = this
        }


        setupDownloadView(
            downloadSettings = DownloadSettings.getEnabledVideoFeaturesAdapterDownloadSettings()
        )

        setToolbarTitle()

        /** Make sure that the items can't be clicked while the data is being loaded. */
        binding.loadingLayout.setOnTouchListener { _, _ -> return@setOnTouchListener true }

        return binding.root
    }

    private fun setToolbarTitle() {
        if (setActivityTitle) {
            // The title falls back from the option name to the playlist title to the localized
            // downloads string. A season list opened from a series row inherits menuOptions, so a
            // non-null option name still wins over the series name.
            val title: String? =
                menuOptions?.name ?: playlistTitle ?: presenter.loadString(getString(R.string.downloads_key))
            // apply returns activityCallbacks itself, so the setTitle branch runs only when no
            // MainActivity was captured.
            activityCallbacks?.apply {

                val showScreenTitle = menuOptions?.screen?.layout?.showScreenTitle() ?: false
                setToolbarTitle(
                    title,
                    presenter.appSettings?.logoImage?.url ?: "",
                    presenter.showLogoNavigation(),
                    showScreenTitle,
                    ""
                )
            } ?: activity?.apply {
                setTitle(title)
            }
        }
    }

    private fun setDownloadsAdapter(
        recyclerView: RecyclerView,
        viewType: DownloadsCollectionViewType,
        playlistId: String?,
        assetId: String?,
        onLoadingPlaylistData: (PlaylistData<PlaylistItemData>) -> Unit
    ) {
        // If local storage yields null playlistData, nothing further runs and the loading layout
        // stays up. The per-item step of iterate calls onNext at once, and loading starts from the
        // second lambda on an IO coroutine in loadScope, so a cancelled scope drops it.
        fetchAllPlaylistItemDataFromLocalStorage { playlistData ->

            playlistData?.iterate({ _, onNext -> onNext() }, {
                loadScope.launch(Dispatchers.IO) {
                    loadPlaylistItems(assetId, playlistData, viewType, playlistId, recyclerView, onLoadingPlaylistData)
                }
            })
        }
    }

    private fun loadPlaylistItems(assetId: String?, playlistData: PlaylistData<PlaylistItemData>, viewType: DownloadsCollectionViewType, playlistId: String?, recyclerView: RecyclerView, onLoadingPlaylistData: (PlaylistData<PlaylistItemData>) -> Unit) {
        // With a null assetId the list is empty: no item is focused and the scroll index below
        // falls back to 0.
        val list: List<PlaylistItemData?> = assetId?.let { playlistData.filterPlaylistItemsById(it) }
            ?: ArrayList()
        for (item in list) {
            item ?: continue
            item.isFocused = true
        }

        // The group key is passed through toString, so a null key becomes the text "null": such
        // items are in no group, and stand as themselves where include keeps them.
        val dataPlaylist = playlistData.createPlaylistDataByGroups(groupBy = {

            when (viewType) {
                // At the top level an episode is keyed by its series id, so the downloaded
                // episodes of one series share a group; an item without an episode is keyed to
                // null.
                DownloadsCollectionViewType.ALL_MOVIES_AND_SERIES -> {
                    if (it is VideoParams) it.episode?.seriesId else null
                }
                DownloadsCollectionViewType.ALL_SEASONS_FROM_SERIES -> {
                    // Only episodes of the series in playlistId get a season id as their key;
                    // every other item is keyed to null and also fails include.
                    if (it is VideoParams) it.episode?.takeIf { episode -> episode.seriesId == playlistId }?.seasonId else null
                }
                DownloadsCollectionViewType.ALL_EPISODES_FROM_SEASON -> {
                    // The episodes view has no groups: every item is keyed to null, and include
                    // alone picks the season's episodes.
                    null
                }
            }.toString()
        }, include = {
            when (viewType) {
                DownloadsCollectionViewType.ALL_MOVIES_AND_SERIES -> {
                    // A movie passes include and stands on its own; an episode fails it and so
                    // does not appear as a separate item.
                    it is VideoParams && it.isMovie
                }
                DownloadsCollectionViewType.ALL_SEASONS_FROM_SERIES -> {
                    it is VideoParams && it.isEpisode && it.episode?.seriesId == playlistId
                }
                DownloadsCollectionViewType.ALL_EPISODES_FROM_SEASON -> {
                    // Here playlistId is a season id, compared with the episode's seasonId.
                    it is VideoParams && it.isEpisode && it.episode?.seasonId == playlistId
                }
            }

        }, nameGrouping = { it ->
            val season = if (it is VideoParams) it.season else null
            season?.name ?: if (it is VideoParams) it.name else null
        })

        // clear/reset all the cached asset finders because we will display new data
        AssetFinderHelper.clearAssetFinders()

        // try to get all the data in order to cache the asset finders
        playlistData.playlistItemDataList.forEach { item ->
            run {
                // Each read is kept only for its side effect of filling the asset finder cache. It
                // runs after the clear above and on the IO coroutine, so the lookups happen off
                // the main thread and no entries from earlier data remain.
                if (item is VideoParams) item.contentsData
                if (item is VideoParams) item.episode
                if (item is VideoParams) item.season
                if (item is VideoParams) item.series
                if (item is VideoParams) item.movie
            }
        }

        // The same reads for the items inside every nested playlist; a null result skips this
        // pass.
        playlistData.fetchAllPlaylistItemsFromAllPlaylists()?.forEach { item ->
            run {
                if (item is VideoParams) item.contentsData
                if (item is VideoParams) item.episode
                if (item is VideoParams) item.season
                if (item is VideoParams) item.series
                if (item is VideoParams) item.movie
            }
        }

        // Example: if assetId matches one item that sits at position 3 of the grouped list, index
        // is 3; if it matches nothing, index is 0.
        val index = list.firstOrNull()?.let {
            dataPlaylist?.getPlaylistItemIndexOf(it)?.firstOrNull()
        } ?: 0

        // Runs back on the main thread through the same loadScope, so a pause that cancelled the
        // scope between the two steps keeps the adapter from being set.
        loadScope.launch(Dispatchers.Main) {
            // The observer holds the grouped data, not the raw playlistData, so the loading
            // callback reports on what the list actually shows.
            val itemStateObserver = DownloadsItemStateObserver(recyclerView, this@DownloadsFragment, onLoadingPlaylistData, dataPlaylist)
            recyclerView.adapter = DownloadsListAdapter(dataPlaylist, this@DownloadsFragment, viewType,
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT, itemStateObserver) { view, action, item ->
                if (action == DownloadsListAdapter.ItemClickAction.SHOW_COLLECTION_ITEMS) {
                    // Group rows open the next level; every other action goes to the base
                    // fragment's handler.
                    showDownloadsCollection(item)
                } else {
                    onDownloadsListItemClicked(recyclerView, view, action, item)
                }
            }
            recyclerView.scrollToPosition(index)
            // The rows show cached data until each item's download state is read again, once
            // they are laid out: that ends the list's loading.
            recyclerView.doOnNextLayout { it.post { dataPlaylist.playlistItemDataList.forEach { item -> item?.let { downloadHandler?.handleDownloadStateChange(it) { } } } } }
        }
    }

    override fun onResume() {
        super.onResume()

        binding.apply {
            setNoContentText(presenter.loadString(getString(R.string.no_content_key)))
            noContentTv.visibility = View.GONE
            // INVISIBLE rather than GONE, so the hidden list is still laid out and the
            // doOnNextLayout step in loadPlaylistItems can fire.
            downloadsRv.visibility = View.INVISIBLE
            loadingLayout.visibility = View.VISIBLE

        }


        // Reset so the observer's finished-loading signal is delivered again for this load.
        isDataLoaded = false
        activity?.invalidateOptionsMenu()
        // onPause cancelled the previous scope, and coroutines launched in a cancelled scope never
        // run their body, so each resume needs a new scope.
        loadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        // The start is held back one second and stored in pendingLoad, so onPause can remove it if
        // the screen is left first.
        binding.root.postDelayed(Runnable {
            viewType?.let {
                setDownloadsAdapter(
                    binding.downloadsRv,
                    it,
                    playlistId, assetId
                ) { playlistData ->
                    isDataLoaded = true
                    // A null or empty result shows the no-content text in place of the list.
                    val hasItems = !playlistData.fetchAllPlaylistItemsFromAllPlaylists().isNullOrEmpty()
                    binding.noContentTv.visibility = if (hasItems) View.GONE else View.VISIBLE
                    binding.downloadsRv.visibility = if (hasItems) View.VISIBLE else View.GONE
                    // Goes through the setter, which also hides the loading layout and passes the
                    // state on to the host activity.
                    isLoading = false
                    activity?.invalidateOptionsMenu()
                }
            }

        }.also { pendingLoad = it }, 1000 )

    }

    override fun onPause() {
        // Removes the delayed start first, then cancels the scope, so a load already under way
        // stops before it sets the adapter.
        pendingLoad?.let { binding.root.removeCallbacks(it) }
        pendingLoad = null
        loadScope.cancel()
        super.onPause()
    }

    override fun playVideo(videoParams: VideoParams?) {
        // Nothing starts when the item has no contents data.
        videoParams?.contentsData?.let { contents ->
            PlayerActivity.startActivity(context, contents, true)
        }
    }

    /**
     * Opens the downloaded seasons of a series in place of this list; back returns to it.
     */
    private fun showDownloadsCollection(playlistItemData: PlaylistItemData?) {
        // Only group rows are PlaylistData; any other item returns silently. The replacement goes
        // into this fragment's own container id and carries over setActivityTitle and menuOptions.
        // Its list keeps only episodes whose seriesId equals the collection's item id.
        val collection = playlistItemData as? PlaylistData<*> ?: return
        parentFragmentManager.beginTransaction()
            .replace(id, newInstance(setActivityTitle, menuOptions, collection.getPlaylistItemId(), collection.series?.name,
                null, DownloadsCollectionViewType.ALL_SEASONS_FROM_SERIES))
            .addToBackStack(null)
            .commit()
    }

    fun changeSelectableModeClickState(selectableMode: Boolean) {
        // These helpers pass this fragment's RecyclerView to the base-class versions of the same
        // operations.
        changeSelectableModeClickState(binding.downloadsRv, selectableMode)
    }

    fun getAllPlaylistItems() : List<PlaylistItemData> {
        return getAllPlaylistItems(binding.downloadsRv)
    }

    fun getAllSelectedItems() : List<PlaylistItemData> {
        return getAllSelectedItems(binding.downloadsRv)
    }

    fun deleteSelectedItems(onResult: (Boolean) -> Unit) {
        deleteSelectedItems(binding.downloadsRv, onResult)
    }

    /**
     * The base handling runs first, and the host activity is told only when it is an
     * AppVideoFeaturesView; the two overrides below follow the same order.
     */
    override fun onSelectItem(playlistItemData: PlaylistItemData?) {
        super.onSelectItem(playlistItemData)

        if (activity is AppVideoFeaturesView) {
            (activity as AppVideoFeaturesView?)?.onSelectItem(playlistItemData)
        }
    }

    override fun onUnSelectItem(playlistItemData: PlaylistItemData?) {
        super.onUnSelectItem(playlistItemData)

        if (activity is AppVideoFeaturesView) {
            (activity as AppVideoFeaturesView?)?.onUnSelectItem(playlistItemData)
        }
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        super.onDownloadRemoveData(videoData)

        if (activity is AppVideoFeaturesView) {
            (activity as AppVideoFeaturesView?)?.onDownloadRemoveData(videoData)
        }
    }

    companion object {

        val TAG: String = DownloadsFragment::class.java.simpleName.toString()

        const val OPTION_ARG = "option_arg"
        const val SET_ACTIVITY_TITLE_ARG = "set_activity_title_arg"
        const val PLAYLIST_TITLE_ARG = "playlist_title_arg"
        const val PLAYLIST_ID_ARG = "playlist_id_arg"
        const val ASSET_ID_ARG = "asset_id_arg"
        const val COLLECTION_VIEW_TYPE_ARG = "collection_view_type_arg"

        fun newInstance(setActivityTitle: Boolean, option: Options?,  playlistId: String?, playlistTitle: String?, assetId: String?, viewType: DownloadsCollectionViewType) = DownloadsFragment().apply {
            arguments = Bundle().apply {
                putBoolean(SET_ACTIVITY_TITLE_ARG, setActivityTitle)
                // -1 marks no option. Example: an option with id 5 is stored as 5, read back in
                // onCreateView and passed to presenter.getOption(5), while any id of 0 or below
                // gives null menuOptions.
                putInt(OPTION_ARG, option?.id ?: -1)
                putString(PLAYLIST_ID_ARG, playlistId)
                putString(PLAYLIST_TITLE_ARG, playlistTitle)
                putString(ASSET_ID_ARG, assetId)
                putSerializable(COLLECTION_VIEW_TYPE_ARG, viewType)
            }
        }

        /**
         * The top-level entry, with no playlist, title or asset focus.
         */
        fun newInstance(setActivityTitle: Boolean, option: Options?) = newInstance(setActivityTitle, option, null, null, null, DownloadsCollectionViewType.ALL_MOVIES_AND_SERIES)

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment [DownloadsFragment].
         */
        fun newInstance() = newInstance( false, null)
    }
}
