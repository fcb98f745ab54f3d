/*
 * Turns each Widgets entry into one RecyclerView row. getItemViewType picks the row kind from the
 * layout type, and onCreateViewHolder makes the matching BasicWidget. onBindViewHolder then feeds
 * that widget the entry's layout and playlist through BasicWidget's chained setters, and build()
 * draws it. Every row shares the listeners and spacing given to the factory, and the items list is
 * held as given, so updateSelectedPlaylist writes into the same Widgets objects the rows were
 * bound from.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.basic.Pager
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserverAdapter

/**
 * A list of playlist widgets, one row each: a GridCarousel for a "grid" layout, a Pager for any
 * other, set up from the widget's layout and playlist, itemsDistance pixels apart.
 */
class PlaylistListAdapter private constructor(
    private val items: List<Widgets>,
    private val videoFeaturesView: VideoFeaturesView?,
    private val addHeader: Boolean,
    private val onItemClickedListener: OnItemClickedListener?,
    private val onViewAllClickedListener: OnViewAllClickedListener?,
    private val onTitleClickedListener: OnTitleClickedListener?,
    private val onLoadMoreListener: OnLoadMoreListener?,
    private val itemsDistance: Int
) : RecyclerView.Adapter<PlaylistListAdapter.ViewHolder>(), WidgetObserverAdapter {

    /**
     * Told of each row built outside a RecyclerView (see the four-argument onCreateViewHolder).
     */
    interface CreateViewHolderCallback {
        fun onResult(view: android.view.View?, viewHolder: RecyclerView.ViewHolder?)
    }

    /**
     * Keeps the row's widget typed as BasicWidget, so binding can call its setters without a cast.
     */
    class ViewHolder(val basicWidget: BasicWidget) : RecyclerView.ViewHolder(basicWidget)

    /**
     * A missing layout, or any layoutType other than exactly "grid" (the comparison is
     * case-sensitive), gives a Pager row.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].layout?.layoutType == "grid") TYPE_GRID else TYPE_PAGER

    /**
     * RecyclerView's entry point takes the context from the parent and passes no callback.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        onCreateViewHolder(parent, viewType, parent.context, null)

    /**
     * Builds a row; parent may be null when the row is shown on its own, and the callback is then
     * told of it.
     */
    fun onCreateViewHolder(
        parent: ViewGroup?,
        viewType: Int,
        context: Context,
        callback: CreateViewHolderCallback?
    ): ViewHolder {
        val basicWidget: BasicWidget = if (viewType == TYPE_GRID) {
            // Only the grid row gets a view id. This is the View's int id, not the playlist id
            // that binding later sets through setId(String).
            GridCarousel(context).also { it.setId(R.id.grid_carousel) }
        } else {
            Pager(context)
        }
        // Rows fill the width and wrap their height. The bottom margin puts itemsDistance pixels
        // under every row, the last one included.
        basicWidget.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = itemsDistance }
        val viewHolder = ViewHolder(basicWidget)
        callback?.onResult(basicWidget, viewHolder)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val layout = item.layout
        val playlist = item.playlist
        val basicWidget = holder.basicWidget
        // Only a GridCarousel takes the view-all and load-more listeners and the next page url.
        // Without pagination the url is set to null.
        if (basicWidget is GridCarousel) {
            basicWidget.setOnViewAllClickedListener(onViewAllClickedListener)
            basicWidget.setOnLoadMoreListener(onLoadMoreListener)
            basicWidget.setNextPageUrl(playlist?.pagination?.url?.next)
        }
        // Listeners are set before the check below, so even an entry without a layout or playlist
        // gets them.
        basicWidget.setOnTitleClickedListener(onTitleClickedListener)
        // Without both a layout and a playlist, nothing else is set and build() is not called for
        // this row.
        if (layout == null || playlist == null) return

        // Example: with numberMaxElements 10 and a pagination totalSize of 40, totalItems is 40
        // and "last" stays 2. With 12 contents, no pagination and maxElements 12, 12 >= 12 turns
        // the position into -1. With neither count, totalItems is -1, so any maxElements of -1 or
        // more hides the entry.
        val maxElements = layout.numberMaxElements
        // The server's total when it gave one, else the items loaded.
        val totalItems = playlist.pagination?.totalSize ?: (playlist.contents?.size ?: -1)
        // The "view all" entry shows only when there are more items than fit on screen.
        val viewAllPosition = when (layout.viewAllPosition) {
            "first" -> 1
            "last" -> 2
            "top" -> 3
            else -> -1
        }.let { if (maxElements >= totalItems) -1 else it }

        // build() must come last, because it draws the title and the items from what the setters
        // stored. setItems makes the playlist's content list the widget's items, and setId here is
        // the String overload holding the playlist id. "horizontal" maps to orientation 1 and
        // anything else to 2.
        basicWidget.setVideoFeaturesView(videoFeaturesView)
            .setItems(item)
            .setAddHeader(addHeader)
            .setScrollOrientation(if (layout.orientation == "horizontal") 1 else 2)
            .setHorizontalMargin(layout.elementHorizontalSpacing)
            .setVerticalMargin(layout.elementVerticalSpacing)
            .setViewAllPosition(viewAllPosition)
            .setColumns(layout.columns)
            .setRows(layout.rows)
            .setId(playlist.id.toString())
            .setRatio(layout.assetsFormatRatio)
            .setTitle(playlist.name)
            .setTotalItems(totalItems)
            .setDisplayTitle(layout.showPlaylistTitle != 0)
            .setOnItemClickedListener(onItemClickedListener)
            .setDisplayBookmark(layout.showElementsViewBookmark != "none")
            .setDisplayAssetTitle(layout.showElementsTitle != "none")
            .setDisplayAssetRating(layout.showElementsRating != "none")
            .setDisplayMetadataBellow(layout.metadataPosition != "inside")
            .setImageScaleType(layout.imageResizeType)
            .setMaxElementsOnScreen(maxElements)
            .build()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The selected widgets' playlists take the contents.
     */
    override fun updateSelectedPlaylist(contents: List<Contents>) {
        // Every selected widget gets the same list object. Nothing is redrawn here, and an already
        // bound widget keeps the list setItems gave it until its row is bound again.
        items.forEach { widget ->
            if (widget.isSelected) widget.playlist?.contents = contents
        }
    }

    companion object {
        /**
         * Row kinds returned by getItemViewType; the two values only need to differ.
         */
        private const val TYPE_GRID = 0
        private const val TYPE_PAGER = 1

        @JvmStatic
        fun createPlaylistListAdapter(
            items: List<Widgets>,
            videoFeaturesView: VideoFeaturesView?,
            addHeader: Boolean,
            onItemClickedListener: OnItemClickedListener?,
            onViewAllClickedListener: OnViewAllClickedListener?,
            onTitleClickedListener: OnTitleClickedListener?,
            onLoadMoreListener: OnLoadMoreListener?,
            itemsDistance: Int
        ): PlaylistListAdapter = PlaylistListAdapter(
            items, videoFeaturesView, addHeader, onItemClickedListener, onViewAllClickedListener,
            onTitleClickedListener, onLoadMoreListener, itemsDistance
        )
    }
}
