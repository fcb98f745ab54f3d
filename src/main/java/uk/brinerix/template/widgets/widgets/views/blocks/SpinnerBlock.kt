/*
 * Shows a spinner of Widgets and, below it, a widget for the chosen entry, built as a GridCarousel
 * or a Pager from that entry's layout and playlist. Construction reads spacing and colours from
 * pager_styling, inflates block_spinner and registers this view as the spinner's selection
 * listener. setItems or build give the spinner a new PlaylistSpinnerAdapter and select the stored
 * index. onItemSelected then builds the widget and replaces whatever the container held. update
 * only forwards contents to the spinner adapter.
 */
package uk.brinerix.template.widgets.widgets.views.blocks

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.widgets.adapters.PlaylistSpinnerAdapter
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.basic.Pager
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserver

class SpinnerBlock : LinearLayout, AdapterView.OnItemSelectedListener, WidgetObserver {
    /**
     * Holds the widget built for the current selection.
     */
    private var container: RelativeLayout? = null
    private var spinnerContentDistance = 0
    private var spinnerStartMargin = 0
    private var spinnerTextColor = 0
    private var spinnerBackgroundColor = 0
    private var spinnerItemBackgroundColor = 0
    private var spinnerBackground: RelativeLayout? = null
    private var spinner: Spinner? = null
    var videoFeaturesView: VideoFeaturesView? = null
    /**
     * Private copy of the widgets given to setItems, indexed by spinner position.
     */
    private var items = ArrayList<Widgets>()
    var addHeader = false
    private var listener: OnItemClickedListener? = null
    private var onViewAllClickListener: OnViewAllClickedListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var adapter: PlaylistSpinnerAdapter? = null
    /**
     * Position selected after each adapter rebuild; the one-argument setItems resets it to 0.
     */
    private var defaultBlockIndex = 0

    /**
     * This constructor inflates nothing, so spinner and container stay null, and setItems and
     * build then draw nothing.
     */
    constructor(context: Context?) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
        getAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
        getAttributes(context, attrs)
    }

    private fun getAttributes(context: Context, attrs: AttributeSet?) {
        val typedValue = TypedValue()
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.pager_styling
        )
        val tc = context.obtainStyledAttributes(
            typedValue.data, intArrayOf(
                R.attr.colorAccent
            )
        )
        // Index 1 of pager_styling gives the pixel gap below the spinner, defaulting to
        // title_items_distance. Indices 3, 4, 0 and 2 below give the start margin (default 0),
        // text colour, background colour and item background colour.
        spinnerContentDistance = typedArray.getDimensionPixelSize(
            1,
            resources.getDimensionPixelSize(R.dimen.title_items_distance)
        )
        spinnerStartMargin = typedArray.getDimensionPixelSize(
            3,
            0
        )
        spinnerTextColor = typedArray.getColor(
            4, resources.getColor(
                R.color.spinner_default_text_color
            )
        )
        spinnerBackgroundColor = typedArray.getColor(
            0, resources.getColor(
                R.color.spinner_default_background_color
            )
        )
        spinnerItemBackgroundColor = typedArray.getColor(
            2, resources.getColor(
                R.color.spinner_item_default_background_color
            )
        )
        // Inflation must precede the findViewById calls and loadStyles, which styles
        // spinnerBackground.
        LayoutInflater.from(context).inflate(R.layout.block_spinner, this)
        spinner = findViewById(R.id.spinner)
        container = findViewById(R.id.widget_container)
        spinnerBackground = findViewById(R.id.background)
        setListeners()
        tc.recycle()
        typedArray.recycle()
        loadStyles()
    }

    private fun init() {}
    private fun setListeners() {
        if (spinner != null) {
            spinner!!.onItemSelectedListener = this
        }
    }

    private fun loadStyles() {
        // Margins apply only when the background's layout params are LinearLayout params. The
        // start margin becomes the left margin and the content distance the bottom margin.
        val p = spinnerBackground?.layoutParams as? LinearLayout.LayoutParams
        p?.setMargins(
            spinnerStartMargin, 0, 0,
            spinnerContentDistance
        )
        spinnerBackground?.setBackgroundColor(spinnerBackgroundColor)
    }

    fun setItems(widgets: List<Widgets>?) {
        setItems(0, widgets)
    }

    fun setItems(index: Int, widgets: List<Widgets>?) {
        defaultBlockIndex = index
        items.clear()
        if (widgets != null) {
            items.addAll(widgets)
        }
        drawBlock()
    }

    /**
     * Rebuilds the adapter with the current items and index, then asks for a redraw and a new
     * layout pass.
     */
    fun build() {
        drawBlock()
        invalidate()
        requestLayout()
    }

    private fun drawBlock() {
        setAdapter()
    }

    private fun setAdapter() {
        if (spinner != null) {
            adapter = PlaylistSpinnerAdapter(
                context, items,
                spinnerTextColor,
                spinnerItemBackgroundColor
            )
            spinner!!.adapter = adapter
            // Selecting the stored index after each new adapter makes that entry current. The
            // widget itself is built when the spinner reports the selection to onItemSelected.
            spinner!!.setSelection(defaultBlockIndex)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = items[position]
        val layoutType = item?.layout?.layoutType
        val basicWidget: BasicWidget
        val oldView = container?.getChildAt(0)
        // Only layout type "grid" yields a GridCarousel, which alone gets the view-all and
        // load-more listeners and the next page URL. Any other type, or a missing layout, yields a
        // Pager.
        if (layoutType == "grid") {
            val gc = GridCarousel(context)
            basicWidget = gc
            gc.setOnViewAllClickedListener(onViewAllClickListener)
            gc.setOnLoadMoreListener(onLoadMoreListener)
            gc.setNextPageUrl(item.playlist?.pagination?.url?.next)
        } else {
            basicWidget = Pager(context)
        }
        val playlist = item?.playlist
        val layout = item?.layout
        val totalItems: Int

        // Missing values fall back to -1. totalItems prefers the pagination total size, then the
        // number of contents.
        val maxElements = layout?.numberMaxElements ?: -1
        totalItems = playlist?.pagination?.totalSize ?: (playlist?.contents?.size ?: -1)
        // Codes for setViewAllPosition are "first" 1, "last" 2 and "top" 3; anything else is -1,
        // meaning hidden.
        var showViewAll = -1
        when (layout?.viewAllPosition) {
            "first" -> showViewAll = 1
            "last" -> showViewAll = 2
            "top" -> showViewAll = 3
        }
        //we show the view all button only if we have more elements than the maxElementsOnScreen
        if (maxElements >= totalItems) {
            // With 10 elements on screen and 25 in total the button stays; with 10 and 8 it is
            // hidden. With no limit, maxElements is -1, so any total of 0 or more keeps it, but
            // both missing (-1 >= -1) hides it.
            showViewAll = -1
        }
        // Configures and builds the widget only when item, layout and playlist all exist; the
        // widget is added to the container either way. "horizontal" orientation maps to 1 and
        // anything else to 2. The chain stops if any setter returns null.
        if (item != null && layout != null && playlist != null) {
            basicWidget
                .setVideoFeaturesView(videoFeaturesView)
                ?.setItems(item)
                ?.setAddHeader(addHeader)
                ?.setScrollOrientation(if (layout.orientation == "horizontal") 1 else 2)
                ?.setHorizontalMargin(layout.elementHorizontalSpacing)
                ?.setVerticalMargin(layout.elementVerticalSpacing)
                ?.setViewAllPosition(showViewAll)
                ?.setColumns(layout.columns)
                ?.setRows(layout.rows)
                ?.setId(playlist.id.toString())
                ?.setRatio(layout.assetsFormatRatio)
                ?.setTitle(playlist.name)
                ?.setTotalItems(totalItems)
                ?.setDisplayTitle(layout.showPlaylistTitle != 0)
                ?.setOnItemClickedListener(listener)
                ?.setDisplayBookmark(layout.showElementsViewBookmark != "none")
                ?.setDisplayAssetTitle(layout.showElementsTitle != "none")
                ?.setDisplayAssetRating(layout.showElementsRating != "none")
                ?.setDisplayMetadataBellow(layout.metadataPosition != "inside")
                ?.setImageScaleType(layout.imageResizeType)
                ?.setMaxElementsOnScreen(maxElements)?.build()
        }
        if (container != null) {
            // The previous widget is dropped before the new one is added. Nothing is shown if
            // container is null.
            container!!.removeAllViews()
            container!!.addView(basicWidget)
            if (oldView != null) {
                val oldViewIndex = container!!.indexOfChild(oldView)
                if (oldViewIndex != -1) {
                    container!!.removeView(oldView)
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
    /**
     * Listeners are read inside onItemSelected, so a change applies from the next selection.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickedListener?) {
        listener = onItemClickListener
    }

    fun setOnViewAllClickListener(onViewAllClickListener: OnViewAllClickedListener?) {
        this.onViewAllClickListener = onViewAllClickListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Only the spinner adapter receives the contents. The widget in the container is left as
     * built, and no refresh is requested here.
     */
    override fun update(contentsToUpdate: List<Contents>) {
        if (adapter != null) {
            adapter!!.updateSelectedPlaylist(contentsToUpdate)
        }
    }

    companion object {
        val TAG: String = SpinnerBlock::class.java.simpleName
    }
}
