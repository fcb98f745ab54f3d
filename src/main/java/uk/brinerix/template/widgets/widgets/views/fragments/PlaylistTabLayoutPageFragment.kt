/*
 * Shows one playlist widget as a page of a tab layout. newInstance stores the widget in the shared
 * presenter and puts only its id in the arguments. onCreate reads that id back, and the first
 * onResume asks the presenter to fetch and remove the widget; the onGetAndRemove callback keeps it
 * and builds a GridCarousel or Pager into rootLl. Listeners only reach the built view if they are
 * set before that build, and the update callback then reports item counts to the tab adapter and
 * toggles an empty-state layout.
 */
package uk.brinerix.template.widgets.widgets.views.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentPlaylistTabLayoutPageBinding
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.repositoryResponses.WidgetsRepositoryResponse
import uk.brinerix.template.widgets.widgets.adapters.PlaylistTabLayoutAdapter
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.basic.Pager
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserver

class PlaylistTabLayoutPageFragment : Fragment(), WidgetObserver, WidgetsRepositoryResponse {

    /**
     * Inflated at most once per fragment instance and never cleared, so later onCreateView calls
     * return the same root view.
     */
    private var binding: FragmentPlaylistTabLayoutPageBinding? = null
    private var widgetsItem: Widgets? = null
    private var playlistTabLayoutAdapter: PlaylistTabLayoutAdapter? = null
    var videoFeaturesView: VideoFeaturesView? = null

    private var onItemClickedListener: OnItemClickedListener? = null
    private var onViewAllClickedListener: OnViewAllClickedListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var onTitleClickedListener: OnTitleClickedListener? = null
    private var addHeader = false
    /**
     * Stays -1 only when the fragment has no arguments at all.
     */
    private var widgetId = -1L

    override fun onAddWidget(res: Long) {

    }

    override fun onAddAllWidgets(res: MutableList<Long>) {

    }

    override fun onGetAllWidgets(widgets: ArrayList<Widgets>) {

    }

    override fun onGetWidget(res: Widgets?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getLong returns 0 rather than null for a missing key, so the elvis fallback only
        // applies when arguments is null.
        widgetId = if (arguments == null) -1L else arguments?.getLong(WIDGET_ITEM) ?: -1L
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (binding == null) {
            binding = DataBindingUtil.inflate(
                inflater,
                R.layout.fragment_playlist_tab_layout_page,
                container,
                false
            )
        }
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // The first resume triggers the presenter fetch. Later resumes re-run any global-layout
        // listeners on the existing view tree instead of fetching again.
        if (widgetsItem == null) presenter.getWidgetsAndRemove(widgetId, this)
        else view?.viewTreeObserver?.dispatchOnGlobalLayout()
    }

    private fun setupWidget() {

        val widget = widgetsItem
        // Building only while rootLl has no children stops a repeated callback from adding a
        // second view. A null binding gives -1, which passes the check, but the later addView then
        // does nothing.
        val childCount = binding?.rootLl?.childCount ?: -1

        if (childCount <= 0 && widget != null && activity != null) {

            val playlist = widget.playlist
            val layout = widget.layout
            val layoutType = layout?.layoutType
            val contents = playlist?.contents as? ArrayList
            val nextPage = playlist?.pagination?.url?.next

            // Only the "grid" layout type gets the view-all, load-more and title listeners and the
            // next-page URL. Every other type gets a Pager without them.
            val item = if (layoutType == "grid") {
                GridCarousel(activity as Context).also {
                    it.setOnViewAllClickedListener(onViewAllClickedListener)
                    it.setOnLoadMoreListener(onLoadMoreListener)
                    it.setOnTitleClickedListener(onTitleClickedListener)
                    it.setNextPageUrl(nextPage)
                }
            } else {
                Pager(activity ?: App.instance.context)
            }.also { it.attach(this) }

            val numElements = layout?.numberMaxElements ?: -1
            // Uses the pagination total first and falls back to the loaded contents size. For
            // example, with numberMaxElements 6 and totalSize 20 the mapped position is kept, but
            // with 10 and 8 it becomes -1.
            val totalItems = playlist?.pagination?.totalSize ?: playlist?.contents?.size ?: -1
            // The "view all" entry is only shown when there are more items than fit on screen
            val viewAllPosition = when (layout?.viewAllPosition) {
                "top" -> 3
                "first" -> 1
                "last" -> 2
                else -> -1
            }.let { if (numElements >= totalItems) -1 else it }

            // The builder chain runs only when both layout and playlist exist; otherwise an
            // unconfigured item is still added below. Each step is a safe call, so the chain stops
            // at the first null return. Orientation "horizontal" maps to 1 and anything else to 2,
            // and each display flag is off only for the exact value "none" (or "inside" for
            // metadata).
            if (layout != null && playlist != null) {
                item.setVideoFeaturesView(videoFeaturesView)
                    ?.setItems(widget)
                    ?.setAddHeader(addHeader)
                    ?.setScrollOrientation(
                        when (widget.layout.orientation) {
                            "horizontal" -> 1
                            else -> 2
                        }
                    )
                    ?.setHorizontalMargin(layout.elementHorizontalSpacing)
                    ?.setVerticalMargin(layout.elementVerticalSpacing)
                    ?.setViewAllPosition(viewAllPosition)
                    ?.setColumns(layout.columns)
                    ?.setRows(layout.rows)
                    ?.setId(playlist.id.toString())
                    ?.setRatio(layout.assetsFormatRatio)
                    ?.setTitle(playlist.name)
                    ?.setTotalItems(totalItems)
                    ?.setDisplayTitle(layout.showPlaylistTitle != 0)
                    ?.setOnItemClickedListener(onItemClickedListener)
                    ?.setDisplayBookmark(layout.showElementsViewBookmark != "none")
                    ?.setDisplayAssetTitle(layout.showElementsTitle != "none")
                    ?.setDisplayAssetRating(layout.showElementsRating != "none")
                    ?.setDisplayMetadataBellow(layout.metadataPosition != "inside")
                    ?.setImageScaleType(layout.imageResizeType)
                    ?.setMaxElementsOnScreen(numElements)
                    ?.build()
            }

            // Runs whether or not the builder chain ran.
            binding?.rootLl?.addView(item)
        }
    }

    /**
     * These setters only store the listener. setupWidget reads them once when it builds, so a
     * listener set after the build never reaches the view.
     */
    fun setOnItemClickListener(onItemClicked: OnItemClickedListener?) {
        onItemClickedListener = onItemClicked
    }

    fun setOnViewAllClickListener(onViewAllClicked: OnViewAllClickedListener?) {
        onViewAllClickedListener = onViewAllClicked
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setOnTitleClickedListener(onTitleClickListener: OnTitleClickedListener?) {
        this.onTitleClickedListener = onTitleClickListener
    }

    /**
     * The error text comes from the presenter's string lookup, and the retry button is hidden. The
     * adapter receives this page's widget id and item count, and the empty-state layout is visible
     * only when the list is empty.
     */
    override fun update(items: MutableList<Contents>) {
        binding?.errorLayoutContainer?.let {
            it.tryAgainBt.visibility = View.GONE
            it.errorText = presenter.loadString(getString(R.string.no_content_key))
            val size = items.size
            playlistTabLayoutAdapter?.updateTabViews(widgetId, size)
            it.root.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onDeleteAllWidgets(res: Int) {

    }

    override fun onRemoveWidget(res: Int) {

    }

    /**
     * A null widget is ignored and widgetsItem stays null, so the next onResume asks the presenter
     * again.
     */
    override fun onGetAndRemove(widgets: Widgets?, removeResponse: Int) {
        if (widgets != null) {
            widgetsItem = widgets
            setupWidget()
        }
    }

    /**
     * Shows the error message only while the fragment is attached to an activity.
     */
    override fun onError(e: Throwable) {
        val context = activity ?: return
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    }

    val isAddHeader get() = addHeader

    fun setAddHeader() = addHeader

    /**
     * Returns params only when the first child of rootLl is a GridCarousel. It returns null for a
     * Pager or before anything is built.
     */
    fun getLoadMoreParams(): OnLoadMoreListener.LoadMoreParams? {
        return (binding?.rootLl?.getChildAt(0) as? GridCarousel)?.loadMoreParams
    }

    companion object {

        /**
         * Held in the companion object, so every page fragment shares one presenter instance.
         */
        private val presenter = BasePresenter.getInstance()
        private const val WIDGET_ITEM = "WIDGET_ITEM"

        @JvmStatic
        fun newInstance(
            playlistTabLayoutAdapter: PlaylistTabLayoutAdapter?,
            videoFeaturesView: VideoFeaturesView?,
            addHeader: Boolean,
            widgetsItem: Widgets
        ): PlaylistTabLayoutPageFragment {
            // Only the widget id goes into the arguments. The adapter, the video view and the
            // header flag live in plain fields set here.
            return PlaylistTabLayoutPageFragment().also { fragment ->
                fragment.playlistTabLayoutAdapter = playlistTabLayoutAdapter
                fragment.addHeader = addHeader
                fragment.videoFeaturesView = videoFeaturesView
                val id = widgetsItem.id
                // The widget must be stored here so that onResume can later fetch it by id through
                // getWidgetsAndRemove.
                presenter.addWidgets(widgetsItem)
                val bundle = Bundle()
                bundle.putLong(WIDGET_ITEM, id)
                fragment.arguments = bundle
            }
        }
    }
}
