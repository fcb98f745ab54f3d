/*
 * Extension helpers for rows of horizontally scrolling events: a hit test in screen coordinates,
 * view tags that link a view to its RecyclerView and record which row and item were touched, and a
 * pixel scroll offset derived from event durations. The tags are the only shared state. A view's
 * RecyclerView id tag must be set before the touched-row tag can be read or written through that
 * view.
 */
package se.melravel.tvepg.epgTabletViews.extensions

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

import se.melravel.tvepg.R
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epgTabletViews.adapters.ChannelEventListAdapter

/**
 * Compares the point with the view's position on screen, so x and y must be raw screen
 * coordinates; the strict comparisons treat a point exactly on an edge as outside.
 */
fun View.isPointInsideView(x: Float, y: Float): Boolean {
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    val viewX = location[0]
    val viewY = location[1]

    // point is inside view bounds
    return x > viewX && x < viewX + this.width && y > viewY && y < viewY + this.height
}

// The same test with the view as an argument, the form the sync handler calls.
@JvmName("isPointInsideViewOf")
fun isPointInsideView(view: View, x: Float, y: Float): Boolean = view.isPointInsideView(x, y)

/**
 * Throws if the id tag was never set, because a null tag cannot be cast to Int.
 */
val View.syncronizableRecyclerViewID: Int
    get() = this.getTag(R.id.syncronizable_recyclerview_id) as Int
fun View.setSyncronizableRecyclerViewID(id: Int) {
        this.setTag(R.id.syncronizable_recyclerview_id, id)
}

/**
 * Looks the id up in this view and its descendants, and returns null when no such view is found
 * there.
 */
fun View.getSyncronizableRecyclerView(): RecyclerView? =
    this.findViewById(this.syncronizableRecyclerViewID)

/**
 * Stores the tag on the linked RecyclerView rather than on this view; nothing is stored when no
 * RecyclerView is found.
 */
fun View.setTouchedRecyclerViewTag(recyclerViewTag: Int) {
    this.getSyncronizableRecyclerView()?.setTag(R.id.touched_recyclerview_id, recyclerViewTag)
}

// A RecyclerView holds the tag itself, any other view delegates to its syncronizable RecyclerView
fun View.getTouchedRecyclerViewTag(): Int =
    (if (this is RecyclerView) this else this.getSyncronizableRecyclerView())?.getTag(R.id.touched_recyclerview_id) as Int

fun View.setTouchedRecyclerViewItemTag(itemTag: Int) {
    this.setTag(R.id.touched_recyclerview_item_id, itemTag)
}

fun View.getTouchedRecyclerViewItemTag(): Int = this.getTag(R.id.touched_recyclerview_item_id) as Int

/**
 * Adds the pixel widths of every item up to and including the first visible one, then subtracts
 * the part of that item still on screen, which gives how far the row has scrolled. Example: item
 * widths 300, 150 and 300, with item 2 first visible and 120 px of it showing, give 750 - 120 =
 * 630.
 */
fun RecyclerView.computeHorizontalScroll(): Int {
    var scroll = 0

    val layoutManager = layoutManager as LinearLayoutManager
    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

    if (firstVisibleItemPosition >= 0) {
        for (i in 0 until firstVisibleItemPosition + 1) {
            val adapter = adapter as ChannelEventListAdapter
            val channelEvent: EPGEvent = adapter.channelEventList[i]

            // Width is proportional to duration: with timeSlotItemWidth 200 and
            // timeSlotItemDuration 30, a duration of 45 gives 200 * 45 / 30 = 300.
            var newScroll = (adapter.computedProperties.timeSlotItemWidth * channelEvent.durationInCurrentDay.toFloat() / adapter.computedProperties.timeSlotItemDuration).roundToInt()
            scroll += newScroll

            if (i == firstVisibleItemPosition) {
                val layoutManager = this.layoutManager as LinearLayoutManager
                val itemPosition = layoutManager.findFirstVisibleItemPosition()
                val firstCompletelyVisibleItemRect = Rect()
                // A one-minute event whose end time was modified for measuring uses the negative
                // right margin in place of the computed margins.
                val channelEventMargins = if (channelEvent.isEndTimeForMeasurementModified && channelEvent.isEventOfOneMinute) {
                    -context.resources.getDimensionPixelSize(R.dimen.channel_event_right_margin)
                } else {
                    adapter.computedProperties.getChannelEventMargins()
                }
                val layoutManager2 = this.layoutManager as LinearLayoutManager
                val view = layoutManager2.findViewByPosition(itemPosition)
                view?.getGlobalVisibleRect(firstCompletelyVisibleItemRect)

                var width = firstCompletelyVisibleItemRect.right - firstCompletelyVisibleItemRect.left
                // When the visible part plus the margins is narrower than the full item, the right
                // margin is counted as visible too, so it is subtracted as well.
                if (width + channelEventMargins < newScroll) {
                    width += context.resources.getDimensionPixelSize(R.dimen.channel_event_right_margin) // right margin for epg time slot
                }
                scroll -= width
            }
        }
    }

    return scroll
}
