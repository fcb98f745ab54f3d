/*
 * Keeps several horizontally scrolling RecyclerViews, each found inside a registered parent view,
 * at one shared horizontal offset, and routes synthetic clicks to their items by screen
 * coordinates. addParentView attaches one shared scroll listener and one touch listener to each
 * list. The touch listener records which list is being touched, and the scroll listener copies
 * that list's dx and dy to every other list while adding dx to currentHorizontalOffset. The resync
 * methods correct a list that has drifted by scrolling it by its difference from the time slot
 * list or from currentHorizontalOffset, and isSyncing reports whether any correction is still
 * pending. The scroll and fling entry points set the driving tag before moving a list, so the
 * listener propagates their motion.
 */
package se.melravel.tvepg.epgTabletViews.handlers

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import se.melravel.tvepg.R
import se.melravel.tvepg.epgTabletViews.LockableScrollLinearLayoutManager
import se.melravel.tvepg.epgTabletViews.extensions.computeHorizontalScroll
import se.melravel.tvepg.epgTabletViews.extensions.getSyncronizableRecyclerView
import se.melravel.tvepg.epgTabletViews.extensions.getTouchedRecyclerViewTag
import se.melravel.tvepg.epgTabletViews.extensions.isPointInsideView
import se.melravel.tvepg.epgTabletViews.extensions.setSyncronizableRecyclerViewID
import se.melravel.tvepg.epgTabletViews.extensions.setTouchedRecyclerViewTag

/**
 * timeSlotListID and channelEventListID are compared against each registered list's id to tell the
 * time slot list from the channel event lists. currentHorizontalOffset is the offset every list
 * should match, and propagated scrolls advance it.
 */
class SynchronizableParentViewHandler(
    var currentHorizontalOffset: Int,
    private val timeSlotListID: Int,
    private val channelEventListID: Int
) {
    /**
     * Registered parent views in registration order. Lookups that use singleOrNull return null
     * when zero or several parents match.
     */
    private val syncronizableViewParentList = mutableListOf<View>()

    private var isFling: Boolean = false
    private var isBlockingScroll: Boolean = false
    private var currentMotionEvent: MotionEvent? = null
    /**
     * Tag of the list whose scrolls drive the others. It is set on each intercepted touch and by
     * the programmatic scroll and fling methods, which store -1 when other lists should not
     * follow.
     */
    private var touchedRvTag: Any? = -1
    /**
     * Count of resyncs that have been posted but not finished. It is raised in
     * resyncRecyclerViewHorizontally and lowered after the scroll is applied or a smooth scroll
     * goes idle.
     */
    private var nRecyclerViewsSync: Int = 0

    val isSyncing: Boolean
        get() = nRecyclerViewsSync > 0

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Both flags come from the last event seen by the touch listener. A scroll after
            // ACTION_UP counts as a fling, and a scroll while the finger is just down is undone by
            // resyncing the moved list instead of being propagated.
            isFling = currentMotionEvent?.action == MotionEvent.ACTION_UP
            isBlockingScroll = currentMotionEvent?.action == MotionEvent.ACTION_DOWN

            if (isBlockingScroll) {
                resyncRecyclerViewHorizontally(recyclerView, false)
            } else {
                // Only the last touched or programmatically driven list propagates. The scrollBy
                // calls below raise onScrolled on the other lists, but their tags differ from
                // touchedRvTag, so propagation stops after one level.
                if (recyclerView.getTouchedRecyclerViewTag() == touchedRvTag) {
                    // Example: the touched list moves dx = 40 with the offset at 300, so
                    // currentHorizontalOffset becomes 340 and each other list also scrolls by 40.
                    currentHorizontalOffset += dx
                    // Scroll every other recycler view along with the touched one
                    syncronizableViewParentList.forEach { parentView ->
                        parentView.getSyncronizableRecyclerView()?.let { syncronizableRecyclerView ->
                            if (syncronizableRecyclerView.getTouchedRecyclerViewTag() != recyclerView.getTouchedRecyclerViewTag()) {
                                syncronizableRecyclerView.scrollBy(
                                    dx,
                                    dy
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private val touchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // Every intercepted event is kept so that onScrolled can tell how the current scroll
            // was caused.
            currentMotionEvent = e
            if (e.action == MotionEvent.ACTION_DOWN) {
                val layoutManager =
                    rv.layoutManager as LockableScrollLinearLayoutManager
                val isFling = isFling
                // A down event that arrives while the last scroll was flagged as a fling disables
                // scrolling on this list's layout manager. Any other down event re-enables it.
                if (isFling) {
                    layoutManager.setScrollEnabled(false)
                } else {
                    layoutManager.setScrollEnabled(true)
                }
            }

            // The flags are cleared on each event, so they reflect only events since the last
            // onScrolled.
            isFling = false
            isBlockingScroll = false

            touchedRvTag = rv.getTouchedRecyclerViewTag()
            // Returning false never consumes the event, so the list still handles the gesture
            // itself.
            return false
        }

        override fun onTouchEvent(
            rv: RecyclerView,
            e: MotionEvent
        ) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    }

    /**
     * The third argument is passed on as the resync flag. When it is true, each list keeps its
     * current position and is measured with computeHorizontalScroll instead of first being reset
     * to position 0.
     */
    fun resyncAllRecyclerViewsHorizontally(useSmoothScroll: Boolean, resyncWithoutScrollToPositionWithOffset: Boolean) {
        syncronizableViewParentList.forEach { parentView ->
            parentView.getSyncronizableRecyclerView()?.let { recyclerView ->
                resyncRecyclerViewHorizontally(recyclerView, useSmoothScroll, resyncWithoutScrollToPositionWithOffset)
            }
        }
    }

    fun resyncRecyclerViewHorizontally(view: View, useSmoothScroll: Boolean) {
        // If there is no additional horizontal recyclerView with given view, return with no operation
        syncronizableViewParentList.singleOrNull { it == view }?.getSyncronizableRecyclerView()?.let { recyclerView ->
            if (recyclerView.isRecyclerViewOutOfSyncHorizontally()) {
                resyncRecyclerViewHorizontally(recyclerView, useSmoothScroll)
            }
        }
    }

    private fun RecyclerView.isRecyclerViewOutOfSyncHorizontally(): Boolean {
        // The comparison is against currentHorizontalOffset, not the time slot list, so a list is
        // in sync only when it matches the shared reference.
        return computeHorizontalScrollOffset() != currentHorizontalOffset
    }

    /**
     * The checks run in order: a time slot item wins over a channel item, which wins over the rest
     * of a channel event row. One point therefore triggers at most one of the three click paths.
     */
    fun clickViewByCoordinates(absoluteX: Float, absoluteY: Float) {
        if (isPointInsideTimeSlotListItemLayout(absoluteX, absoluteY)) {
            clickTimeSlotItemLayoutByCoordinates(absoluteX, absoluteY)
        } else if (isPointInsideChannelList(absoluteX, absoluteY)) {
            clickChannelItemByCoordinates(absoluteX, absoluteY)
        } else if (isPointInsideChannelEventList(absoluteX, absoluteY)) {
            clickChannelEventItemByCoordinates(absoluteX, absoluteY)
        }
    }

    private fun isPointInsideTimeSlotListItemLayout(absoluteX: Float, absoluteY: Float): Boolean {
        return getTimeSlotItemLayoutByCoordinates(absoluteX, absoluteY) != null
    }

    private fun getTimeSlotListParentView(): View? {
        return syncronizableViewParentList.singleOrNull { view ->
            view.getSyncronizableRecyclerView()?.id == timeSlotListID
        }
    }

    private fun getViewByCoordinates(
        absoluteX: Float,
        absoluteY: Float
    ): View? {
        // Returns the parent whose list contains the point, or null when no parent or several do.
        return syncronizableViewParentList.singleOrNull { view ->
            isPointInsideView(view.getSyncronizableRecyclerView()!!, absoluteX, absoluteY)
        }
    }

    private fun getTimeSlotItemLayoutByCoordinates(
        absoluteX: Float,
        absoluteY: Float
    ): View? {
        val timeSlotListView = getTimeSlotListParentView()
        // The point must first fall inside the time slot parent. After that only visible adapter
        // positions are scanned, and positions without a bound holder are skipped.
        if (timeSlotListView != null && isPointInsideView(timeSlotListView, absoluteX, absoluteY)) {
            val recyclerView = timeSlotListView.getSyncronizableRecyclerView()
            recyclerView?.also {
                val lm = it.layoutManager as LockableScrollLinearLayoutManager
                val firstVisiblePosition = lm.findFirstVisibleItemPosition()
                val lastVisiblePosition = lm.findLastVisibleItemPosition()
                for (i in firstVisiblePosition..lastVisiblePosition) {
                    val holder = it.findViewHolderForAdapterPosition(i)
                    if (holder != null) {
                        val timeSlotLayout =
                            holder.itemView.findViewById<LinearLayout>(R.id.time_slot_item_layout)
                        if (isPointInsideView(timeSlotLayout, absoluteX, absoluteY)) {
                            // Returns the time_slot_item_layout child that was just hit-tested,
                            // not the whole row.
                            return holder.itemView.findViewById<LinearLayout>(R.id.time_slot_item_layout)
                        }
                    }
                }
            }
        }
        return null
    }

    private fun clickTimeSlotItemLayoutByCoordinates(
        absoluteX: Float,
        absoluteY: Float
    ) {
        getTimeSlotItemLayoutByCoordinates(absoluteX, absoluteY)?.performClick()
    }

    private fun isPointInsideChannelEventList(absoluteX: Float, absoluteY: Float): Boolean {
        // True when any registered channel event list, identified by its id, contains the point.
        syncronizableViewParentList.filter { view ->
            view.getSyncronizableRecyclerView()?.id == channelEventListID
        }.forEach { view ->
            val recyclerView = view.getSyncronizableRecyclerView()
            recyclerView?.let {
                if (isPointInsideView(it, absoluteX, absoluteY)) {
                    return true
                }
            }
        }
        return false
    }

    private fun clickChannelEventItemByCoordinates(absoluteX: Float, absoluteY: Float) {
        // A row is clicked only when the point hits its item view but misses the parent's
        // channel_item. The first such row is clicked and the search ends.
        if (!isPointInsideTimeSlotListItemLayout(absoluteX, absoluteY)) {
            syncronizableViewParentList.filter { view ->
                view.getSyncronizableRecyclerView()?.id == channelEventListID
            }.forEach { view ->
                val recyclerView = view.getSyncronizableRecyclerView()
                recyclerView?.also {
                    val lm = it.layoutManager as LockableScrollLinearLayoutManager
                    val firstVisiblePosition = lm.findFirstVisibleItemPosition()
                    val lastVisiblePosition = lm.findLastVisibleItemPosition()
                    for (i in firstVisiblePosition..lastVisiblePosition) {
                        val holder = it.findViewHolderForAdapterPosition(i)
                        if (holder != null) {
                            if (isPointInsideView(holder.itemView, absoluteX, absoluteY)) {
                                val channelItem =
                                    view.findViewById<RelativeLayout>(R.id.channel_item)
                                if (!isPointInsideView(channelItem, absoluteX, absoluteY)) {
                                    holder.itemView.performClick()
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun isPointInsideChannelList(absoluteX: Float, absoluteY: Float): Boolean {
        // Tests the channel_item found in each channel event list's parent view.
        syncronizableViewParentList.filter { view ->
            view.getSyncronizableRecyclerView()?.id == channelEventListID
        }.forEach { view ->
            val channelItem = view.findViewById<RelativeLayout>(R.id.channel_item)
            if (isPointInsideView(channelItem, absoluteX, absoluteY)) {
                return true
            }
        }
        return false
    }

    private fun clickChannelItemByCoordinates(absoluteX: Float, absoluteY: Float) {
        // Nothing is clicked when no time slot list is registered or when the point lies inside
        // its list. Otherwise every matching channel_item is clicked, with no early return.
        getTimeSlotListParentView()?.let { timeSlotListParentView ->
            timeSlotListParentView.getSyncronizableRecyclerView()?.let { timeSlotListRecyclerView ->
                if (!isPointInsideView(
                        timeSlotListRecyclerView,
                        absoluteX,
                        absoluteY
                    )
                ) {
                    syncronizableViewParentList.filter { view ->
                        view.getSyncronizableRecyclerView()?.id == channelEventListID
                    }.forEach { view ->
                        val channelItem = view.findViewById<RelativeLayout>(R.id.channel_item)
                        if (isPointInsideView(channelItem, absoluteX, absoluteY)) {
                            view.findViewById<RelativeLayout>(R.id.channel_item).performClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * Always flings the time slot list with horizontal velocity vX, then polls it on the UI
     * thread.
     */
    fun flingSyncronizableViewHorizontallyByIndex(useSmoothScroll: Boolean, absoluteX: Float, absoluteY: Float, syncOtherViews: Boolean, vX: Int) {
        getTimeSlotListParentView()?.let {
            it.getSyncronizableRecyclerView()?.let { recyclerView ->
                touchedRvTag = if (syncOtherViews) recyclerView.getTouchedRecyclerViewTag() else -1
                recyclerView.fling(vX, 0)

                // The placeholder lets the lambda below refer to the variable. After reassignment,
                // the posted runnable reposts itself after each resync until the list's offset
                // equals currentHorizontalOffset.
                var runnable = Runnable {  }
                runnable = Runnable {
                    if (recyclerView.isRecyclerViewOutOfSyncHorizontally()) {
                        resyncRecyclerViewHorizontally(recyclerView, useSmoothScroll)
                        recyclerView.post(runnable)
                    }
                }
                recyclerView.post(runnable)
            }
        }
    }

    /**
     * The list under the point is scrolled. If useTimeSlotListAsReference is set, or no single
     * list lies under the point, the time slot list is used instead.
     */
    fun scrollSynchronizableViewHorizontally(useTimeSlotListAsReference: Boolean, absoluteX: Float, absoluteY: Float, syncOtherViews: Boolean, dx: Int) {
        var selectedRecyclerView: View? = null
        if (!useTimeSlotListAsReference)
            selectedRecyclerView = getViewByCoordinates(absoluteX, absoluteY)
        if (selectedRecyclerView == null)
            selectedRecyclerView = getTimeSlotListParentView()
        selectedRecyclerView?.getSyncronizableRecyclerView()?.also { recyclerView ->
            touchedRvTag = if (syncOtherViews) recyclerView.getTouchedRecyclerViewTag() else -1
            // This scroll passes through scrollListener, which moves the other lists only when
            // touchedRvTag matches this list's tag.
            recyclerView.scrollBy(dx, 0)
        }
    }

    fun resyncRecyclerViewHorizontally(recyclerView: RecyclerView, useSmoothScroll: Boolean) {
        resyncRecyclerViewHorizontally(recyclerView, useSmoothScroll, false)
    }

    fun resyncRecyclerViewHorizontally(recyclerView: RecyclerView, useSmoothScroll: Boolean, resyncWithComputeHorizontalScroll: Boolean) {
        // Other lists are aligned to the time slot list, while the time slot list itself is
        // compared against currentHorizontalOffset.
        val differsFromTimeSlotList = recyclerView != getTimeSlotListParentView()?.getSyncronizableRecyclerView()
        // Jumps a list that is not the time slot list back to position 0 with offset 0, so its
        // offset is measured from the start after the next layout.
        if (differsFromTimeSlotList && !resyncWithComputeHorizontalScroll) {
            (recyclerView.layoutManager as LockableScrollLinearLayoutManager).scrollToPositionWithOffset(
                0,
                0
            )
        }

        // This counts pending resyncs. isSyncing stays true until the scroll below has been
        // applied, or until a smooth scroll has come to rest.
        nRecyclerViewsSync++

        recyclerView.post {
            (recyclerView.layoutManager as LockableScrollLinearLayoutManager).setScrollEnabled(true)

            // This runs after the pending layout, so the offsets read here include the jump above.
            // Scrolling is re-enabled first in case a down event during a fling disabled it.
            val offsetScrollFrom: Int
            val offsetScrollTo: Int
            if (differsFromTimeSlotList) {
                if (resyncWithComputeHorizontalScroll) {
                    // Both branches for other lists read the time slot list's offset, falling back
                    // to currentHorizontalOffset when no time slot list is registered. They differ
                    // only in how this list's own position is measured.
                    offsetScrollFrom = getTimeSlotListParentView()?.getSyncronizableRecyclerView()?.computeHorizontalScrollOffset() ?: currentHorizontalOffset
                    offsetScrollTo = recyclerView.computeHorizontalScroll()
                } else {
                    offsetScrollFrom = getTimeSlotListParentView()?.getSyncronizableRecyclerView()?.computeHorizontalScrollOffset() ?: currentHorizontalOffset
                    offsetScrollTo = recyclerView.computeHorizontalScrollOffset()
                }
            } else {
                offsetScrollFrom = currentHorizontalOffset
                offsetScrollTo = recyclerView.computeHorizontalScrollOffset()
            }
            // Example: with the time slot list at 1200 and this list at 0 after the reset, the
            // result is 1200. For the time slot list itself, with currentHorizontalOffset 800 and
            // its own offset 650, the result is 150.
            val horizontalOffset = offsetScrollFrom - offsetScrollTo
            // A zero distance always takes the instant path. The counter drops on a later post, so
            // isSyncing stays true through the scroll's message.
            if (!useSmoothScroll || horizontalOffset == 0) {
                recyclerView.scrollBy(horizontalOffset, 0)
                recyclerView.post{
                    nRecyclerViewsSync--
                }
            } else {
                // A one-shot listener removes itself and lowers the counter when the smooth scroll
                // comes to rest. It is added before the scroll starts so the idle state is not
                // missed.
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            rv.removeOnScrollListener(this)
                            nRecyclerViewsSync--
                        }
                    }
                })
                recyclerView.smoothScrollBy(horizontalOffset, 0)
            }
        }
    }

    /**
     * The id is stored on the parent before its recycler view is fetched. The parent is added to
     * the list even when no recycler view is found, in which case no listeners are attached.
     */
    fun addParentView(parentView: View, recyclerViewId: Int, useRecyclerViewIdAsTag: Boolean = false) {
        parentView.setSyncronizableRecyclerViewID(recyclerViewId)
        parentView.getSyncronizableRecyclerView()?.also { recyclerView ->
            recyclerView.addOnScrollListener(scrollListener)
            recyclerView.addOnItemTouchListener(touchListener)

            // With the flag set, the id becomes the list's tag, which scrollListener compares to
            // decide which list drives the others.
            if (useRecyclerViewIdAsTag) {
                parentView.setTouchedRecyclerViewTag(recyclerViewId)
            }
        }
        syncronizableViewParentList.add(parentView)
    }
}
