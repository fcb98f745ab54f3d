/*
 * Shows a list of Widgets through a RecyclerView or, when there is exactly one, as a single view
 * swapped into the RecyclerView's place in its parent. Construction reads the item spacing from
 * styled attributes and inflates the binding that supplies the RecyclerView. Each setItems call
 * first undoes any earlier single-item swap and then builds a fresh PlaylistListAdapter.
 * Listeners, addHeader, videoFeaturesView and the spacing must therefore be set before setItems to
 * reach the adapter. update forwards changed contents to the current adapter and refreshes it.
 */
package uk.brinerix.template.widgets.widgets.views.blocks

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.BlockListBinding
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.widgets.adapters.PlaylistListAdapter
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserver

class ListBlock : LinearLayout, WidgetObserver {
    private lateinit var blockListBinding: BlockListBinding

    /**
     * Returns ListBlock's binding
     *
     * @return blockListBinding
     */
    val binding: BlockListBinding
        get() = blockListBinding

    /**
     * Returns the RecyclerView that contains the list's content
     *
     * @return rv
     */
    var rv: RecyclerView? = null
        private set
    /**
     * Read only when an adapter is built, so a change shows after the next setItems.
     */
    var addHeader = false
    var videoFeaturesView: VideoFeaturesView? = null
    /**
     * Private copy of the widgets last given to setItems, cleared and refilled on each call.
     */
    private val items = ArrayList<Widgets>()
    /**
     * Spacing in pixels between list items, from the styled attribute or setMarginBetweenItems,
     * read when the adapter is created.
     */
    private var itemsDistance = 0
    private var onItemClickedListener: OnItemClickedListener? = null
    private var onTitleClickedListener: OnTitleClickedListener? = null
    private var onViewAllClickListener: OnViewAllClickedListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var adapter: PlaylistListAdapter? = null
    /**
     * Non-null only while a lone item's view stands in for rv in its parent; restoreRecyclerView
     * uses it to undo that swap.
     */
    private var singleItemView: View? = null

    /**
     * This constructor inflates the layout with the default attributes.
     */
    constructor(context: Context?) : super(context) {
        init()
        // The parameter is nullable, so the view's own context, set by super, is passed instead.
        getAttributes(this.context, null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
        getAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init()
        getAttributes(context, attrs)
    }

    private fun getAttributes(context: Context, attrs: AttributeSet?) {
        val typedValue = TypedValue()
        val taGenericStyling = context.obtainStyledAttributes(attrs, R.styleable.general_styling)
        val tc = context.obtainStyledAttributes(
            typedValue.data, intArrayOf(
                R.attr.colorAccent
            )
        )
        // Index 15 of general_styling is read as a pixel size, falling back to the
        // title_items_distance dimension.
        itemsDistance = taGenericStyling.getDimensionPixelSize(
            15,
            resources.getDimensionPixelSize(R.dimen.title_items_distance)
        )
        // Inflates the layout and attaches it to this view, so rv can only be taken from the
        // binding after this line.
        blockListBinding = BlockListBinding.inflate(LayoutInflater.from(context), this, true)
        rv = blockListBinding.playlistsRv
        tc.recycle()
        taGenericStyling.recycle()
        loadStyles()
    }

    private fun init() {}
    private fun loadStyles() {}
    /**
     * Null is treated like an empty list, which draws through the RecyclerView branch with no
     * items.
     */
    fun setItems(widgets: List<Widgets>?) {
        items.clear()
        if (widgets != null) {
            items.addAll(widgets)
        }
        drawBlock()
    }

    private fun drawBlock() {
        // rv must be back in its parent before setAdapter runs, otherwise a second single-item
        // draw would find rv detached and skip the swap.
        restoreRecyclerView()
        setAdapter()
    }

    private fun restoreRecyclerView() {
        val shown = singleItemView ?: return
        val vp = shown.parent as? ViewGroup
        val r = rv
        if (vp != null) {
            // rv returns at the single view's current index. It is added only when it has no
            // parent, since adding a view that already has one throws.
            if (r != null && r.parent == null) vp.addView(r, vp.indexOfChild(shown))
            vp.removeView(shown)
        }
        singleItemView = null
    }

    private fun setAdapter() {
        adapter = PlaylistListAdapter.createPlaylistListAdapter(
            items,
            videoFeaturesView,
            addHeader,
            onItemClickedListener,
            onViewAllClickListener,
            onTitleClickedListener,
            onLoadMoreListener,
            itemsDistance
        )
        // Exactly one widget bypasses the RecyclerView, and the adapter creates and binds position
        // 0 itself. Zero widgets, or two or more, take the else branch.
        if (items.size == 1) {
            if (adapter != null) {
                // A single item is inflated directly in place of the RecyclerView
                adapter!!.onBindViewHolder(adapter!!.onCreateViewHolder(null,
                    adapter!!.getItemViewType(0), context, object : PlaylistListAdapter.CreateViewHolderCallback {
                        override fun onResult(view: View?, viewHolder: RecyclerView.ViewHolder?) {
                            // rv's parent, not this view, receives the new view. If rv is not in a
                            // ViewGroup, nothing is swapped and singleItemView stays null.
                            val parent = rv?.parent
                            val vp =
                                if (parent is ViewGroup) parent else null
                            if (vp != null) {
                                // The new view is appended at the end of rv's parent, not at rv's
                                // index. The next setItems puts rv back in place of this view
                                // before drawing.
                                vp.addView(view)
                                vp.removeView(rv)
                                singleItemView = view
                            }
                        }
                    }), 0)
            }
        } else {
            // A new vertical LinearLayoutManager is set on every draw together with the new
            // adapter.
            rv?.layoutManager = LinearLayoutManager(context)
            rv?.adapter = adapter
        }
    }

    /**
     * The adapter captures listeners when it is created, so setters called after setItems take
     * effect only on the next setItems.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickedListener?) {
        onItemClickedListener = onItemClickListener
    }

    fun setOnTitleClickedListener(onTitleClickedListener: OnTitleClickedListener?) {
        this.onTitleClickedListener = onTitleClickedListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setOnViewAllClickListener(onViewAllClickListener: OnViewAllClickedListener?) {
        this.onViewAllClickListener = onViewAllClickListener
    }

    fun setMarginBetweenItems(marginBetweenItems: Int) {
        itemsDistance = marginBetweenItems
    }

    /**
     * Does nothing before the first setItems. Afterwards the contents go to the current adapter,
     * which is then fully redrawn.
     */
    override fun update(contentsToUpdate: List<Contents>) {
        if (adapter != null) {
            adapter!!.updateSelectedPlaylist(contentsToUpdate)
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        val TAG: String = ListBlock::class.java.simpleName
    }
}
