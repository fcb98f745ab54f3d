/*
 * Builds a tablet program guide: a horizontal time-slot header above an expandable list of
 * channels, and each channel has its own horizontally scrolling row of events. A
 * SynchronizableParentViewHandler links the header and the event rows so that one horizontal
 * offset moves all of them. A transparent touch surface turns drags into a vertical list scroll
 * plus a synchronized horizontal scroll, and turns short, still touches into clicks at the touched
 * screen point. Layout maths such as slot width, row height and current-time offsets is exposed
 * through ComputedProperties, and the adapters call back here on expand, collapse and button
 * presses. Restoring and focusing rows relies on delayed main-thread posts, which let scrolls run
 * before child views are looked up and clicked.
 */
package se.melravel.tvepg.epgTabletViews

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.epg_tablet.view.*
import org.joda.time.LocalDateTime
import se.melravel.tvepg.R
import se.melravel.tvepg.epg.EPGClickListener
import se.melravel.tvepg.epg.EPGData
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epgTabletViews.adapters.ChannelEventListAdapter
import se.melravel.tvepg.epgTabletViews.adapters.ChannelListAdapter
import se.melravel.tvepg.epgTabletViews.adapters.ExpandedAreaButtonListAdapter
import se.melravel.tvepg.epgTabletViews.adapters.TimeSlotListAdapter
import se.melravel.tvepg.epgTabletViews.handlers.SynchronizableParentViewHandler
import se.melravel.tvepg.epgUtils.EpgTabletRefreshUtils
import se.melravel.tvepg.epgUtils.SharedPref
import se.melravel.tvepg.interfaces.ComputedProperties
import se.melravel.tvepg.interfaces.EPGTablet
import se.melravel.tvepg.model.EPGProvider
import uk.brinerix.multiplayerview.MultiPlayerView

/**
 * setNumHoursWithTimeSlot must run before touches are handled, because it creates the handler,
 * both adapters and the touch binding. init runs it once with 5 hours, 5-hour slots and 5
 * channels.
 */
class EPGTabletViews @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr),
        EPGTablet,
        ComputedProperties,
        ChannelListAdapter.ChannelEventClickListener,
        View.OnClickListener, ExpandedAreaButtonListAdapter.OnExpandedAreaButtonClickListener {

    private var epgClickListener: EPGClickListener? = null
    /**
     * Default data source, used until setEPGData replaces it.
     */
    private var epgData: EPGData = EPGProvider()
    /**
     * Midnight of the chosen day plus 1 ms. It is set lazily by getCurrentDateTime and is the zero
     * point for getCurrentTimeOfDay.
     */
    private lateinit var currentDateTime: LocalDateTime
    private var synchronizableParentViewHandler: SynchronizableParentViewHandler? = null
    /**
     * curX/curY hold the pointer position of the current event, and mx/my hold the previous one.
     * Their difference is the per-event scroll delta.
     */
    private var curX: Float = 0f
    private var mx: Float = 0f
    private var curY: Float = 0f
    private var my: Float = 0f
    /**
     * Inflated without a parent, then attached by addView in init.
     */
    private var view: View = inflate(context, R.layout.epg_tablet, null)
    private var numHours: Float = 0f
    private var timeSlotDuration: Float = 0f
    private var numChannels: Int = 0
    /**
     * On ACTION_DOWN these hold the start time and position. On ACTION_UP they are overwritten
     * with the elapsed time and the displacement, which together decide click versus drag.
     */
    private var timeOnMoveState: Long = 0
    private var distanceOnMoveStateX: Float = 0f
    private var distanceOnMoveStateY: Float = 0f
    /**
     * Set on every MOVE. While it is true, a drag that passes over the button list still scrolls
     * the grid instead of being handed to the adapter.
     */
    private var isScrolling: Boolean = false
    /**
     * Assigned only in onChannelEventClick, so selectLastPlayedChannel finds no channel list until
     * an event has been clicked.
     */
    private var channelListAdapter: ChannelListAdapter? = null
    private lateinit var epgTabletRefreshUtils: EpgTabletRefreshUtils

    // Drag-scrolls and taps the EPG grid unless the touch belongs to the expanded child's button list
    private val onTouchListener = OnTouchListener { v, event ->
        return@OnTouchListener when (!(channel_list.expandableListAdapter as ChannelListAdapter).isInterceptingChildViewButtonList(event.rawX, event.rawY) || isScrolling) {
            true -> {
                // A scroll already running inside the button list keeps receiving the events, so
                // the grid does not move at the same time.
                if ((channel_list.expandableListAdapter as ChannelListAdapter).isButtonListScrolling()) {
                    (channel_list.expandableListAdapter as ChannelListAdapter).handleChildViewEvent(event)
                    return@OnTouchListener true
                }

                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // Example: previous x 300, current x 280 gives dxToScroll 20. Previous y
                        // 500, current y 470 gives scrollListBy(30), so the content follows the
                        // finger.
                        curX = event.getX()
                        curY = event.getY()

                        isScrolling = true

                        if (synchronizableParentViewHandler != null) {

                            // The vertical list scroll is skipped while the handler is busy
                            // syncing. The horizontal delta is still passed on.
                            if (synchronizableParentViewHandler!!.isSyncing.not())
                                channel_list.scrollListBy((my - curY).toInt())

                            val dxToScroll = mx - curX
                            synchronizableParentViewHandler!!.scrollSynchronizableViewHorizontally(true, event.rawX, event.rawY, true,
                                    dxToScroll.toInt())
                        }

                        // Storing the current point makes the next MOVE apply only the new,
                        // incremental delta.
                        mx = curX
                        my = curY

                    }
                    // A cancel only ends the drag state. No click or final scroll is applied.
                    MotionEvent.ACTION_CANCEL -> {
                        isScrolling = false
                    }
                    // Records the start point both as the scroll reference and as the origin for
                    // the click test on ACTION_UP.
                    MotionEvent.ACTION_DOWN -> {
                        mx = event.x
                        my = event.y
                        distanceOnMoveStateX = event.x
                        distanceOnMoveStateY = event.y
                        timeOnMoveState = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_UP -> {
                        // Converts the stored start values into displacement and duration.
                        distanceOnMoveStateX = event.x - distanceOnMoveStateX
                        distanceOnMoveStateY = event.y - distanceOnMoveStateY
                        timeOnMoveState = System.currentTimeMillis() - timeOnMoveState
                        isScrolling = false

                        // A click needs less than 10 px of movement on each axis and less than
                        // 1000 ms. For example, 6 px in 400 ms is a click, while 15 px is treated
                        // as the last step of a drag.
                        if (abs(distanceOnMoveStateX) < CLICK_DISTANCE_PX_THRESHOLD && abs(distanceOnMoveStateY) < CLICK_DISTANCE_PX_THRESHOLD && timeOnMoveState < CLICK_TIME_MILLISECONDS_THRESHOLD) {
                            if (synchronizableParentViewHandler == null) return@OnTouchListener true

                            // The handler resolves which child lies under the raw screen
                            // coordinates and clicks it.
                            synchronizableParentViewHandler!!.clickViewByCoordinates(event.rawX, event.rawY)
                        } else {
                            // For a drag, the release point is applied as one last scroll step,
                            // the same way a MOVE would be.
                            curX = event.x
                            curY = event.y


                            if (synchronizableParentViewHandler == null) return@OnTouchListener true

                            if (synchronizableParentViewHandler!!.isSyncing.not())
                                channel_list.scrollListBy((my - curY).toInt())

                            val dxToScroll = mx - curX
                            synchronizableParentViewHandler!!.scrollSynchronizableViewHorizontally(true, event.rawX,
                                    event.rawY, true, dxToScroll.toInt())
                        }
                    }
                }
                // Every event is consumed, so views below the surface never receive it.
                true
            }
            false -> {
                (channel_list.expandableListAdapter as ChannelListAdapter).handleChildViewEvent(event)
                true
            }
        }
    }

    companion object {
        const val TAG = "EPGTabletViews"

        /**
         * Pixel and millisecond limits for the click test. ONSCROLL_ANIMATION_TIME_MILLISECONDS is
         * also the delay before notifying the click listener. REFRESH_FREQUENCY is 60 000 ms.
         */
        const val CLICK_DISTANCE_PX_THRESHOLD = 10
        const val CLICK_TIME_MILLISECONDS_THRESHOLD = 1000L

        const val ONSCROLL_ANIMATION_TIME_MILLISECONDS = 200L
        const val ON_RESUME_EPG_FOCUS_DELAY = 1000L
        const val REFRESH_FREQUENCY = 1000 * 60L
    }

    init {
        view.findViewById<FloatingActionButton>(R.id.center_epg_button).setOnClickListener(this)
        // Makes the header label as wide as the channel column plus the event left margin, so the
        // first slot lines up with the first event column.
        view.findViewById<LinearLayout>(R.id.label_layout).layoutParams.width = getTimeSlotFirstElementStartPadding()
        // Default layout: 5 hours shown in 5-hour slots gives 1 visible slot, with 5 channel rows.
        setNumHoursWithTimeSlot(5f, 5f, 5)
        addView(view)
        epgTabletRefreshUtils = EpgTabletRefreshUtils()
    }

    /**
     * Delegates to the channel adapter. The value is nullable and comes only from that adapter's
     * current child view.
     */
    val playerView: MultiPlayerView?
        get() {
            return (channel_list.expandableListAdapter as ChannelListAdapter).getCurrentChildViewPlayer()
        }

    override fun setEPGClickListener(epgClickListener: EPGClickListener) {
        this.epgClickListener = epgClickListener
    }

    /**
     * The new data reaches the adapters only on the next setNumHoursWithTimeSlot, which builds
     * them with the epgData held at that moment.
     */
    override fun setEPGData(epgData: EPGData) {
        this.epgData = epgData
    }

    private fun getCurrentDateTime(): LocalDateTime {
        // Lazily falls back to today, so getCurrentTimeOfDay works even if setCurrentDateTime was
        // never called.
        if (!::currentDateTime.isInitialized) {
            setCurrentDateTime(LocalDateTime.now())
        }
        return currentDateTime
    }

    fun setCurrentDateTime(dateTime: LocalDateTime) {
        // Truncates to the start of the day, plus one millisecond. For example, 14:37:12.500
        // becomes 00:00:00.001 of the same day.
        currentDateTime = dateTime
                .withHourOfDay(0)
                .withMinuteOfHour(0)
                .withSecondOfMinute(0)
                .withMillisOfSecond(1)
    }

    private fun getNumChannels(): Int {
        val sixHundredDpDimen = this.resources.getDimension(R.dimen.six_hundred_dp)
        // When the current_dimens dimension equals six_hundred_dp, at most 2 rows count as
        // visible. For example, 5 channels become 2; otherwise all numChannels count.
        return min(numChannels, when (this.resources.getDimension(R.dimen.current_dimens)) {
            sixHundredDpDimen -> 2
            else -> numChannels
        })
    }

    private fun getNumberOfVisibleSlots(): Int {
        // Example: 6 hours shown in 0.5-hour slots gives 12 visible slots, and the default 5/5
        // gives 1.
        return (numHours / timeSlotDuration).roundToInt()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.center_epg_button -> {
                synchronizableParentViewHandler?.let {
                    // Re-centers the header and rows on the current time slot, using the same
                    // offset the handler starts with.
                    it.currentHorizontalOffset = getTimeSlotCurrentTimeOffsetCentered()
                    it.resyncRecyclerViewHorizontally(this.time_slot_list.rootView, true)
                }
            }
        }
    }

    override fun onExpandedAreaButtonClick(buttonType: ExpandedAreaButtonListAdapter.ButtonType, epgEvent: EPGEvent) {
        when (buttonType) {
            ExpandedAreaButtonListAdapter.ButtonType.PLAY -> epgClickListener?.onPlayClicked()
            // The channel ID is converted with toLong before being passed to the listener.
            ExpandedAreaButtonListAdapter.ButtonType.FAVORITES -> epgClickListener?.onFavoritesClicked(epgEvent.getEpgChannel().getChannelID().toLong())
            ExpandedAreaButtonListAdapter.ButtonType.REMINDERS -> epgClickListener?.onRemindersClicked()
            else -> {
            }
        }
    }

    /**
     * Each call rebuilds the header adapter, the sync handler and the channel adapter. The handler
     * must exist before ChannelListAdapter, which receives it, and the touch listener depends on
     * both.
     */
    override fun setNumHoursWithTimeSlot(numHours: Float, timeSlotDuration: Float, numChannels: Int) {
        this.numHours = numHours
        this.timeSlotDuration = timeSlotDuration
        this.numChannels = numChannels

        view.let { rootView ->
            rootView.findViewById<RecyclerView>(R.id.time_slot_list).layoutManager = LockableScrollLinearLayoutManager(rootView.context, LinearLayoutManager.HORIZONTAL, false)
            rootView.findViewById<RecyclerView>(R.id.time_slot_list).adapter = TimeSlotListAdapter(epgData, this)
            // The header label is visible only when the time-slot adapter has at least one item,
            // and otherwise keeps its space as INVISIBLE.
            rootView.findViewById<LinearLayout>(R.id.label_layout).visibility = if (rootView.findViewById<RecyclerView>(R.id.time_slot_list).adapter != null && rootView.findViewById<RecyclerView>(R.id.time_slot_list).adapter!!.itemCount > 0) View.VISIBLE else View.INVISIBLE

            // The starting offset uses measured widths. Before layout these are 0, so the slot
            // width and the centered offset both come out as 0.
            synchronizableParentViewHandler = SynchronizableParentViewHandler(getTimeSlotCurrentTimeOffsetCentered(), R.id.time_slot_list, R.id.channel_event_list)
            synchronizableParentViewHandler.let { synchronizableViewHandler ->
                synchronizableViewHandler!!.addParentView(rootView.findViewById<RecyclerView>(R.id.time_slot_list).rootView, rootView.findViewById<RecyclerView>(R.id.time_slot_list).id, true)
                synchronizableViewHandler.resyncRecyclerViewHorizontally(rootView.findViewById<RecyclerView>(R.id.time_slot_list).rootView, false)
            }

            rootView.findViewById<ExpandableListView>(R.id.channel_list).let {
                it.setAdapter(ChannelListAdapter(epgData, this, synchronizableParentViewHandler!!, this, this))
            }

            // The overlay surface takes every grid touch, see onTouchListener.
            rootView.findViewById<RelativeLayout>(R.id.event_listener_surface).setOnTouchListener(onTouchListener)
        }
    }

    override fun onChannelEventClick(action: ChannelListAdapter.ChildViewAction, channelIndex: Int, channelEventIndex: Int, epgEvent: EPGEvent) {
        // Walks every group index once, applying the action to the clicked group and collapsing
        // any other expanded group. After EXPAND, at most one group stays expanded.
        val itemCount = channel_list.expandableListAdapter.groupCount
        if (itemCount > 0) {
            var i = 0
            do {
                when (channelIndex) {
                    // i++ compares the old i, then increments it, so the else branch refers to
                    // that same index as i - 1. Example: 3 groups with channelIndex 1 collapse 0,
                    // act on 1, collapse 2, and stop at i == 3.
                    i++ -> when (action) {
                        ChannelListAdapter.ChildViewAction.EXPAND -> {
                            (time_slot_list.adapter as TimeSlotListAdapter).updateCurrentTimeSlot(false)
                            (channel_list.expandableListAdapter as ChannelListAdapter).getCurrentChildView()
                            // The header's current-slot state is updated before the group opens;
                            // COLLAPSE does the same with true.
                            channel_list.expandGroup(channelIndex)
                        }
                        ChannelListAdapter.ChildViewAction.COLLAPSE -> {
                            (time_slot_list.adapter as TimeSlotListAdapter).updateCurrentTimeSlot(true)
                            (channel_list.expandableListAdapter as ChannelListAdapter).getCurrentChildView()
                            channel_list.collapseGroup(channelIndex)
                        }
                        ChannelListAdapter.ChildViewAction.UPDATE -> {
                            (channel_list.expandableListAdapter as ChannelListAdapter).getCurrentChildView()
                        }
                        else -> {
                        }
                    }
                    else -> if (channel_list.isGroupExpanded(i - 1))
                        channel_list.collapseGroup(i - 1)
                }
            } while (i < itemCount)
        }
        // Remembered so that onPause can persist it.
        epgTabletRefreshUtils.saveSelectedChannelEventIndex(channelEventIndex)
        // Cached for selectLastPlayedChannel, which searches its channelList.
        channelListAdapter = channel_list.expandableListAdapter as ChannelListAdapter
        channel_list.smoothScrollToPositionFromTop(channelIndex, 0, ONSCROLL_ANIMATION_TIME_MILLISECONDS.toInt())

        // The listener is told after the 200 ms scroll. Its last argument is true only for
        // COLLAPSE.
        channel_list.postDelayed({
            epgClickListener?.onEventClicked(channelIndex, channelEventIndex, epgEvent, (ChannelListAdapter.ChildViewAction.COLLAPSE == action))

        }, ONSCROLL_ANIMATION_TIME_MILLISECONDS)
        // Looks for the on-now program in the clicked row, if that row is currently laid out.
        findNextProgramToFocusOn(channelIndex)
    }

    private fun focusOnLastPlayedChannel(channelIndex: Int) {
        // Brings the row to the top. The row is searched for only 2000 ms later, among the
        // children laid out by then.
        channel_list.smoothScrollToPositionFromTop(channelIndex, 0, ONSCROLL_ANIMATION_TIME_MILLISECONDS.toInt())
        /**
         * here we force clicking on the channel to play
         */
        Handler(Looper.getMainLooper()).postDelayed({
            var channelView: View? = null
                (0..channel_list.childCount).forEach {
                    // Rows are matched by the schedule_pos_tag position tag, and the last matching
                    // child wins.
                    if (channel_list.getChildAt(it)?.getTag(R.string.schedule_pos_tag)?.let { pos -> pos as Int == channelIndex } == true) {
                        channelView = channel_list.getChildAt(it)
                    }
                }
            // If the row is not on screen, nothing is focused.
            val recyclerView = channelView?.findViewById<RecyclerView>(R.id.channel_event_list) ?: return@postDelayed
            val adapter = recyclerView.adapter as ChannelEventListAdapter
            val programIndex = epgTabletRefreshUtils.focusOnSelectedChannelProgram(adapter.getChannelEventList())
            // A negative index from the refresh utils means no program to play, so no click is
            // made.
            if (programIndex >= 0) refreshLastPlayedChannel(programIndex, recyclerView)

        }, 2000)
    }

    private fun refreshLastPlayedChannel(channelEventIndex: Int, rcView: RecyclerView) {
        // After 1000 ms, scrolls the grid forward to the time slot holding the current time, then
        // clicks the requested event.
        Handler(Looper.getMainLooper()).postDelayed({
            var programIndex = -1
            val currentTime = getCurrentTimeOfDay()

            // The last slot whose interval contains the current time wins. If no slot matches, the
            // index stays -1.
            epgData.getTimeSlotList().forEachIndexed { index, epgTimeSlot ->
                if (epgTimeSlot.isInsideTimeInterval(currentTime)) programIndex = index
            }

            Log.d(TAG, "refreshLastPlayedChannel: channelEventIndex : $channelEventIndex")


            val firstCompletelyVisibleView = (time_slot_list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            // Example: slot width 250, programIndex 4 and first fully visible slot 1 give 750 px.
            // A negative result, as when programIndex is -1, scrolls nothing.
            val dxToScroll = (getTimeSlotOffsetByIndex(programIndex) - getTimeSlotOffsetByIndex(firstCompletelyVisibleView))
            Log.d(TAG, "refreshLastPlayedChannel: Program index : $programIndex dxToScroll : $dxToScroll")

            synchronizableParentViewHandler?.let {
                if (dxToScroll > 0) it.scrollSynchronizableViewHorizontally(true, 0f, 0f, true, dxToScroll.toInt())
            }
            // The click happens only if that adapter position currently has a bound view holder.
            rcView.findViewHolderForAdapterPosition(channelEventIndex)?.itemView?.performClick()
        }, 1000)
    }

    private fun refreshData(channelIndex: Int?, channelEventIndex: Int, rcView: RecyclerView) {
        // A null channel index does nothing. Otherwise the scroll is posted, and refreshItem adds
        // its own second delay, about 2 s in total.
        channelIndex?.let {
            channel_list.post {
                channel_list.smoothScrollToPositionFromTop(channelIndex, 0)
            }
            // Handler() uses the looper of the calling thread.
            Handler().postDelayed({
                refreshItem(channelEventIndex, rcView)
            }, 1000)
        }
    }

    private fun findNextProgramToFocusOn(channelIndex: Int) {
        var channelView: View? = null
        // The loop body runs for i from 0 through childCount, because i++ != itemCount checks the
        // old value before incrementing.
        val itemCount = channel_list.childCount
        if (itemCount >= 0) {
            var i = 0
            do {
                if (channel_list.getChildAt(i)?.getTag(R.string.schedule_pos_tag)?.let { pos -> pos as Int == channelIndex } == true) {
                    channelView = channel_list.getChildAt(i)
                }
            } while (i++ != itemCount)
        }
        // Stops when the row is not among the laid-out children.
        val rcView = channelView?.findViewById<RecyclerView>(R.id.channel_event_list) ?: return
        val channelEventAdapter = rcView.adapter as ChannelEventListAdapter
        epgTabletRefreshUtils.findOnNowProgramToFocus(channelIndex,
                channelEventAdapter.getChannelEventList(),
                object : EpgTabletRefreshUtils.RefreshContents {
                    // The utils decide which channel and event to refresh, and those go to
                    // refreshData with the row found here.
                    override fun onRefresh(channel: Int, event: Int) {
                        refreshData(channel, event, rcView)
                    }
                })
    }

    private fun refreshItem(channelEventIndex: Int, rcView: RecyclerView) {
        // Follows the same slot search, forward-only scroll and click as refreshLastPlayedChannel,
        // without its logging.
        Handler().postDelayed({
            var programIndex = -1
            val currentTime = getCurrentTimeOfDay()

            epgData.getTimeSlotList().forEachIndexed { index, epgTimeSlot ->
                if (epgTimeSlot.isInsideTimeInterval(currentTime)) programIndex = index
            }

            val firstCompletelyVisibleView = (time_slot_list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            val dxToScroll = (getTimeSlotOffsetByIndex(programIndex) - getTimeSlotOffsetByIndex(firstCompletelyVisibleView))

            synchronizableParentViewHandler?.let {
                if (dxToScroll > 0) it.scrollSynchronizableViewHorizontally(true, 0f, 0f, true, dxToScroll.toInt())
            }
            rcView.findViewHolderForAdapterPosition(channelEventIndex)?.itemView?.performClick()
        }, 1000)
    }

    override fun getTimeSlotItemWidth(): Int {
        // Visible list width divided by the number of visible slots
        return when (view != null) {
            // Example: a 1000 px list with 4 visible slots gives 250 px per slot.
            true -> (getTimeSlotListWidth().toFloat() / getNumberOfVisibleSlots()).roundToInt()
            false -> 0
        }
    }

    override fun getTimeSlotListWidth(): Int {
        // Measured width, which is 0 until the list has been measured.
        return (view!!.findViewById<RecyclerView>(R.id.time_slot_list).measuredWidth)
    }

    override fun getTimeSlotItemDuration(): Long {
        // Converts slot hours to milliseconds. For example, 0.5 hours gives 1 800 000 ms.
        return (timeSlotDuration * 60f * 60f * 1000).toLong()
    }

    override fun getTimeSlotOffsetByIndex(index: Int): Int {
        // Offsets grow linearly: index 3 with a 250 px slot gives 750 px.
        return index * getTimeSlotItemWidth()
    }

    override fun getTimeSlotCurrentTimeOffset(): Int {
        // Offset of the slot that the data reports as containing the current time of day.
        return getTimeSlotOffsetByIndex(epgData.getTimeSlotIndex(this.getCurrentTimeOfDay()))
    }

    override fun getTimeSlotCurrentTimeOffsetCentered(): Int {
        // Subtracts half the list width so the current slot sits mid-screen. For example, offset
        // 1500 with width 1000 gives 1000.
        return getTimeSlotCurrentTimeOffset() - (getTimeSlotListWidth().toFloat() / 2).roundToInt()
    }

    override fun getTimeSlotFirstElementStartPadding(): Int {
        return this.getChannelRowWidth() + this.resources.getDimensionPixelSize(R.dimen.channel_event_left_margin)
    }

    override fun getChannelRowHeight(): Int {
        // Subtracts one top margin per visible row before dividing. Example: 900 px with a 10 px
        // margin and 5 rows gives (900 - 50) / 5 = 170.
        val availableChannelListHeight = view.let {
            (it.findViewById<ExpandableListView>(R.id.channel_list)).measuredHeight - this.resources.getDimensionPixelSize(R.dimen.channel_row_top_margin) * getNumChannels()
        }
        return ((availableChannelListHeight).toFloat() / getNumChannels()).roundToInt()
    }

    override fun getChannelRowWidth(): Int {
        return this.resources.getDimensionPixelSize(R.dimen.channel_item_width) + this.resources.getDimensionPixelSize(R.dimen.channel_item_right_margin)
    }

    override fun getChannelEventMargins(): Int {
        return this.resources.getDimensionPixelSize(R.dimen.channel_event_left_margin) + this.resources.getDimensionPixelSize(R.dimen.channel_event_right_margin)
    }

    override fun getAvailableChannelListHeight(): Int {
        // Height of the whole content: the header height plus one top margin and one row height
        // for every group, not only the visible ones.
        return view.let {
            this.resources.getDimensionPixelSize(R.dimen.time_slot_item_height) +
                    this.resources.getDimensionPixelSize(R.dimen.channel_row_top_margin) * it.findViewById<ExpandableListView>(R.id.channel_list).expandableListAdapter.groupCount +
                    it.findViewById<ExpandableListView>(R.id.channel_list).expandableListAdapter.groupCount * getChannelRowHeight()
        }
    }

    override fun getCurrentTimeOfDay(): Long {
        // Milliseconds since the stored day start. If the stored day is earlier than today, the
        // result exceeds 86 400 000.
        val currentTimeMillis = Calendar.getInstance().timeInMillis
        return currentTimeMillis - getCurrentDateTime().toDateTime().millis
    }

    /**
     * Only the isFavourite flag reaches the adapter, which applies it to its current channel.
     */
    fun onFavoritesUpdate(assetId: Long, isFavourite: Boolean) {
        (channel_list.expandableListAdapter as ChannelListAdapter).updateCurrentChannelFavorites(isFavourite)
    }

    fun onPause() {
        // Persists the event index saved in onChannelEventClick.
        epgTabletRefreshUtils.saveLastSelectedChannelIndex(epgTabletRefreshUtils.getSelectedChannelEventIndex())
    }

    fun onResume() {
        Log.d(TAG, "onResume: retrieving data ")
        // Restores focus to the channel last played full screen, if one was stored.
        selectLastPlayedChannel()
    }

    fun onDetach() {
        // Detaches the refresh utils first, then each adapter. The safe casts allow adapters that
        // were never set.
        epgTabletRefreshUtils.onDetach()
        (time_slot_list.adapter as TimeSlotListAdapter?)?.onDetach()
        (channel_list.expandableListAdapter as ChannelListAdapter?)?.onDetach()
    }

    private fun selectLastPlayedChannel() {
        // The stored channel ID is read now, but used only after a 1000 ms delay.
        val lastChannelIDFromFullScreenPlayer: Long? = SharedPref.getInstance(context).getLastChannelIDFromFullScreenPlayer()

        Handler(Looper.getMainLooper()).postDelayed({
            lastChannelIDFromFullScreenPlayer?.let {
                // Matched by string comparison of channel IDs. The result is null when no adapter
                // is cached yet, and -1 when the ID is absent.
                val channelIndex = channelListAdapter?.channelList?.indexOfFirst { channel ->
                    channel.getChannelID() == lastChannelIDFromFullScreenPlayer.toString()
                }
                Log.d(TAG, "onResume: channel program index is $channelIndex")

                if (channelIndex != null && channelIndex >= 0) focusOnLastPlayedChannel(channelIndex)

                // The stored ID is cleared whether or not a channel was found, so it is used at
                // most once.
                SharedPref.getInstance(context).setLastChannelIDFromFullScreenPlayer(null)
            }
        }, 1000)
    }
}
