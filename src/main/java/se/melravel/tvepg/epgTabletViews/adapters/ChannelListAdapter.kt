/*
 * Shows the EPG as an expandable list: each group row is one channel with a horizontal
 * RecyclerView of its events, and each channel's single child row is a detail area for the
 * selected event. Clicking an event in a row goes to the listener built in GroupViewHolder. That
 * listener updates the shared selection indices, moves the isSelected flag in epgData, picks a
 * ChildViewAction and passes it to the outer ChannelEventClickListener. ChildViewHolder fills the
 * detail area: text, a button list, a preview chosen by the layout's expandPreviewType, and a
 * progress bar refreshed by a coroutine. The host sends touches through handleChildViewEvent,
 * which scrolls the button list by hand or turns a short touch into a click.
 */
package se.melravel.tvepg.epgTabletViews.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.melravel.tvepg.R
import se.melravel.tvepg.epg.EPGData
import se.melravel.tvepg.epg.domain.EPGChannel
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epg.misc.EPGUtil
import se.melravel.tvepg.epgTabletViews.LockableScrollLinearLayoutManager
import se.melravel.tvepg.epgTabletViews.extensions.getTouchedRecyclerViewTag
import se.melravel.tvepg.epgTabletViews.extensions.isPointInsideView
import se.melravel.tvepg.epgTabletViews.extensions.setTouchedRecyclerViewTag
import se.melravel.tvepg.epgTabletViews.handlers.SynchronizableParentViewHandler
import se.melravel.tvepg.interfaces.ComputedProperties
import se.melravel.tvepg.model.Layout
import uk.brinerix.multiplayerview.MultiPlayerView
import java.util.Calendar

class ChannelListAdapter(
    private var epgData: EPGData,
    private var computedProperties: ComputedProperties,
    private val synchronizableParentViewHandler: SynchronizableParentViewHandler,
    private val channelEventClickListener: ChannelEventClickListener,
    private val onExpandedAreaButtonClickListener: ExpandedAreaButtonListAdapter.OnExpandedAreaButtonClickListener
) : BaseExpandableListAdapter() {

    /**
     * The view most recently returned by getChildView; the player lookup, hit tests and touch
     * routing all work on this view.
     */
    private var currentChildView: View? = null
    /**
     * The row whose event was last clicked; it is set only inside the event click listener.
     */
    private var currentGroupView: View? = null
    /**
     * Both selection indices start at -1, meaning nothing is selected. While both are -1, each
     * row's global layout listener clicks its default event.
     */
    private var selectedChannelIndex = -1
    private var selectedChannelEventIndex = -1
    /**
     * Refreshes the nested list of the row changed on the previous selection change. It is run and
     * then replaced on each change, so the old row is redrawn without its highlight.
     */
    private var unselectView = Runnable { }
    /**
     * The action chosen on the last click, which drives showingExpandedArea. Starting at COLLAPSE
     * means the first click on an already selected event expands.
     */
    private var previousChildViewAction = ChildViewAction.COLLAPSE

    /**
     * Every nested adapter created by a GroupViewHolder, kept so onDetach can reach them all.
     */
    private val channelEventListAdapters = mutableListOf<ChannelEventListAdapter>()

    override fun getChild(channelIndex: Int, expandedListPosition: Int): EPGEvent {
        // The channel comes from the argument but the event always comes from
        // selectedChannelEventIndex, so that index must be valid for the channel being bound.
        return epgData.getEvent(channelIndex, selectedChannelEventIndex)
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    fun getCurrentChildViewPlayer(): MultiPlayerView? {
        // Null until a child view has been bound.
        val vh = getChildViewHolderInstance(currentChildView)
        return vh?.player_view
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getChildView(
        listPosition: Int,
        expandedListPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View? {
        // The holder is cached in the view's tag, so a recycled convertView keeps its holder; only
        // a null convertView causes a fresh inflate.
        var holder = getChildViewHolderInstance(convertView)
        if (holder == null) {
            val layoutInflater = parent.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            holder = getChildViewHolderInstance(layoutInflater.inflate(R.layout.epg_tablet_expanded_item, null))
        }

        holder?.bind(getChild(listPosition, expandedListPosition))
        // Remembered so the hit tests and touch routing below target the view that was just bound.
        currentChildView = holder?.itemView
        return holder?.itemView
    }

    fun isInterceptingChildView(absoluteX: Float, absoluteY: Float) : Boolean {
        // getCurrentChildView re-runs getChildView, so each hit test also rebinds the child to the
        // selected event before checking the point.
        if (getCurrentChildView() != null && getCurrentChildView()!!.isPointInsideView(absoluteX, absoluteY)) {
            return true
        }
        return  false
    }

    fun isInterceptingChildViewButtonList(absoluteX: Float, absoluteY: Float) : Boolean {
        val vh = getChildViewHolderInstance(currentChildView)
        // Returns false when no child view has been bound yet.
        return vh?.isInterceptingButtonList(absoluteX, absoluteY) ?: false
    }

    fun isButtonListScrolling(): Boolean {
        val vh = getChildViewHolderInstance(currentChildView)
        return vh?.isButtonListScrolling ?: false
    }

    /**
     * Returns null when there is no child view; otherwise the event goes to the holder's
     * button-list handling.
     */
    fun handleChildViewEvent(event: MotionEvent): Unit? {
        val vh = getChildViewHolderInstance(currentChildView)
        return vh?.handleEvent(event)
    }

    override fun getChildrenCount(listPosition: Int): Int {
        // Every channel has exactly one child, the detail area for its selected event.
        return 1
    }

    override fun getGroup(listPosition: Int): List<EPGEvent> {
        return epgData.getEvents(listPosition)
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupCount(): Int {
        // One group per channel.
        return epgData.channelCount
    }

    override fun getGroupView(
        listPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var holder = getGroupViewHolderInstance(convertView)

        if (holder == null) {
            val layoutInflater = parent.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            holder = getGroupViewHolderInstance(layoutInflater.inflate(R.layout.epg_tablet_channel_row, null))
            // The row height is set only on fresh inflation; recycled rows keep the height they
            // were given then.
            holder!!.itemView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                computedProperties.channelRowHeight
            )
        }

        val channel = epgData.getChannel(listPosition)
        val events = getGroup(listPosition)

        holder.bind(channel, events)
        // The channel index is tagged on the row; getCurrentGroupView compares it with
        // selectedChannelIndex to tell whether the row still shows the selected channel.
        holder.itemView.setTouchedRecyclerViewTag(listPosition)
        holder.itemView.setTag(R.string.schedule_pos_tag, listPosition)

        return holder.itemView
    }

    private fun getGroupViewHolderInstance(view: View?): GroupViewHolder? {
        if (view == null) return null
        // The holder is built on first access and stored in a tag, so its init (nested adapter,
        // listener, sync registration) runs once per inflated view.
        if (view.getTag(R.id.group_view_holder) == null) view.setTag(R.id.group_view_holder, GroupViewHolder(view))
        return view.getTag(R.id.group_view_holder) as GroupViewHolder
    }

    fun getChildViewHolderInstance(view: View?): ChildViewHolder? {
        if (view == null) return null
        if (view.getTag(R.id.child_view_holder) == null) view.setTag(R.id.child_view_holder, ChildViewHolder(view))
        return view.getTag(R.id.child_view_holder) as ChildViewHolder
    }

    override fun hasStableIds(): Boolean {
        // Ids are plain positions, so they are not stable across data changes.
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

    fun getCurrentGroupView(): View? {
        // Returns null when the row is detached or has been recycled to another channel. For
        // example, a row tagged 5 while channel 2 is selected gives null. Otherwise the row is
        // rebound to the selected channel before it is returned.
        return if (currentGroupView != null && currentGroupView?.parent != null && currentGroupView?.getTouchedRecyclerViewTag() == selectedChannelIndex) {
            getGroupView(
                selectedChannelIndex,
                true,
                currentGroupView,
               (currentGroupView!!.parent as ViewGroup)
            )
        } else null
    }

    fun getCurrentChildView(): View? {
        // Only attachment is checked; the child is rebound with the current selection indices each
        // time.
        return if (currentChildView != null && currentChildView?.parent != null) {
            getChildView(
                selectedChannelIndex,
                selectedChannelEventIndex,
                true,
                currentChildView,
                (currentChildView!!.parent as ViewGroup)
            )
        } else null
    }

    /**
     * Created once per inflated row: init wires the nested event list and its click handling, and
     * bind refreshes it for each channel.
     */
    inner class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val view: View
        val channelIcon: ImageView
        val secondaryRv: RecyclerView

        init {
            this.view = view
            channelIcon = view.findViewById(R.id.channel_icon)
            secondaryRv = view.findViewById(R.id.channel_event_list)

            // Runs on every layout pass, but only acts while nothing is selected. At that point it
            // clicks the nested adapter's default view, which produces the first selection
            // automatically.
            secondaryRv.viewTreeObserver.addOnGlobalLayoutListener {
                if (secondaryRv.adapter != null && selectedChannelIndex == -1 && selectedChannelEventIndex == -1) {
                    (secondaryRv.adapter as ChannelEventListAdapter).defaultSelectedView?.performClick()
                }
            }

            (secondaryRv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // Horizontal event list using the lockable layout manager.
            secondaryRv.layoutManager = LockableScrollLinearLayoutManager(
                secondaryRv.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            val adapter = ChannelEventListAdapter(epgData = epgData, computedProperties = computedProperties, channelEventClickListener = object: ChannelEventListAdapter.ChannelEventClickListener {
                override fun onChannelEventClick(channelEventIndex: Int, epgEvent: EPGEvent) {
                    // The old selection is kept so the action can be chosen by comparing old with
                    // new.
                    val previousChannelIndex = selectedChannelIndex
                    val previousChannelEventIndex = selectedChannelEventIndex

                    // The channel index is read from the nested list's tag rather than from the
                    // adapter position.
                    this@ChannelListAdapter.selectedChannelIndex = secondaryRv.getTouchedRecyclerViewTag()
                    this@ChannelListAdapter.selectedChannelEventIndex = channelEventIndex

                    // NONE preview always gives DEFAULT. A new channel gives EXPAND. Another event
                    // on the same channel gives EXPAND if collapsed, else UPDATE. The same event
                    // toggles between EXPAND and COLLAPSE. For example, clicking channel 2 event 3
                    // while it is expanded gives COLLAPSE, and clicking it again gives EXPAND.
                    val action = when {
                        epgData.layout.expandPreviewType == Layout.ExpandPreview.NONE -> ChildViewAction.DEFAULT
                        previousChannelIndex != selectedChannelIndex -> ChildViewAction.EXPAND
                        previousChannelIndex == selectedChannelIndex && previousChannelEventIndex != selectedChannelEventIndex -> {
                            if (previousChildViewAction == ChildViewAction.COLLAPSE) ChildViewAction.EXPAND else ChildViewAction.UPDATE
                        }
                        previousChannelIndex == selectedChannelIndex && previousChannelEventIndex == selectedChannelEventIndex -> {
                            if (previousChildViewAction == ChildViewAction.COLLAPSE) ChildViewAction.EXPAND else ChildViewAction.COLLAPSE
                        }
                        else -> ChildViewAction.DEFAULT
                    }

                    // The condition reduces to "channel or event changed". A click on the same
                    // event only changes the action, not the isSelected flags.
                    if (previousChannelIndex != selectedChannelIndex || (previousChannelIndex == selectedChannelIndex && previousChannelEventIndex != selectedChannelEventIndex)) {
                        with (epgData) {
                            // On the first selection there is no previous index, so every
                            // channel's selected event is cleared. singleOrNull yields null for a
                            // channel with zero or more than one selected event, so those channels
                            // are left unchanged.
                            if (previousChannelIndex == -1 && previousChannelEventIndex == -1) {
                                val selectedEvents = epgData.events.map { it.filter { it.isSelected }.singleOrNull() }
                                selectedEvents.forEach { it?.isSelected = false }
                            } else {
                                // Otherwise only the previously selected event is cleared.
                                getEvent(previousChannelIndex, previousChannelEventIndex).isSelected = false
                            }
                            getEvent(selectedChannelIndex, selectedChannelEventIndex).isSelected = true
                        }
                        // Redraws this row now so the new highlight shows.
                        secondaryRv.adapter?.notifyDataSetChanged()
                        // Posted so it runs after the current pass. It first refreshes the row
                        // saved by the previous change, which clears the old highlight, then saves
                        // this row for the next change.
                        secondaryRv.post {
                            unselectView.run()
                            val previousRv = secondaryRv
                            unselectView = Runnable { previousRv.adapter?.notifyDataSetChanged() }
                        }
                    }


                    // Updated on every click, even when the selection did not move.
                    currentGroupView = view
                    // Stored before the outer listener runs, so showingExpandedArea already
                    // reflects the new action when the child is rebound.
                    previousChildViewAction = action

                    channelEventClickListener.onChannelEventClick(action, selectedChannelIndex, channelEventIndex, epgEvent)
                }
            })

            secondaryRv.adapter = adapter
            // Kept for onDetach. The row is also registered with the sync handler under the nested
            // list's id so its horizontal scroll can be kept aligned.
            channelEventListAdapters.add(adapter)
            synchronizableParentViewHandler.addParentView(view, secondaryRv.id)
        }

        fun bind(epgChannel: EPGChannel, eventList: List<EPGEvent>) {
            // The icon is loaded as a square whose side equals the channel row width.
            val channelRowWidth = computedProperties.channelRowWidth
            EPGUtil.loadImageInto(
                view.context,
                epgChannel.imageURL,
                channelRowWidth,
                channelRowWidth,
                channelIcon
            )

            (secondaryRv.adapter as ChannelEventListAdapter).addItems(eventList, false)
            // Realigns the freshly filled list with the shared horizontal scroll position.
            synchronizableParentViewHandler.resyncRecyclerViewHorizontally(secondaryRv, false)

            if (epgChannel.isFavorite && epgData.layout.epgFeatures.isChannelFavoritesActive) {
            }

            // The channel name serves as the icon's accessibility text.
            channelIcon.contentDescription = epgChannel.name
        }
    }

    /**
     * Binds the detail area for one event, runs its progress coroutine and handles the hand-driven
     * scrolling and tapping of its button list.
     */
    inner class ChildViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val view: View = view
        private val previewLayout: RelativeLayout = view.findViewById(R.id.preview_layout)
        private val channelThumbnail: ImageView = view.findViewById(R.id.channel_thumbnail)
        var player_view: MultiPlayerView = view.findViewById(R.id.player)
        private val recordingIcon: ImageView = view.findViewById(R.id.recording_icon)
        private val channelEventTitle: TextView = view.findViewById(R.id.channel_event_title)
        private val description: TextView = view.findViewById(R.id.channel_event_description)
        private val progressBar: ProgressBar = view.findViewById(R.id.channel_event_progress_visual)
        private val progressText: TextView = view.findViewById(R.id.channel_event_progress_text)
        private val buttonList: RecyclerView = view.findViewById(R.id.event_button_list)

        /**
         * Starts as an empty coroutine so bind can always cancel the current job before launching
         * a new one.
         */
        private var eventProgressJob: Job

        /**
         * mx and my hold the last pointer position for drag deltas. The distanceOnMoveState fields
         * and timeOnMoveState hold the down position and time, which are turned into totals on
         * ACTION_UP.
         */
        private var curX = 0f
        private var curY = 0f
        private var mx = 0f
        private var my = 0f
        private var timeOnMoveState: Long = 0
        private var distanceOnMoveStateX = 0f
        private var distanceOnMoveStateY = 0f

        /**
         * Stays true during a drag, so handleEvent keeps routing events here even after the finger
         * leaves the list.
         */
        var isButtonListScrolling = false

        init {
            eventProgressJob = CoroutineScope(Dispatchers.Main).launch {
            }

            buttonList.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            buttonList.adapter = ExpandedAreaButtonListAdapter(epgData.layout, onExpandedAreaButtonClickListener)
        }

        fun bind(epgEvent: EPGEvent) {
            this.recordingIcon.visibility = View.GONE
            this.channelEventTitle.text = epgEvent.title
            this.description.text = epgEvent.description
            // The event's time slot is shown as a lower-cased start-end range.
            this.progressText.text = "${epgEvent.currentTimeSlot.startInStringFormat.toLowerCase()} - ${epgEvent.currentTimeSlot.endInStringFormat.toLowerCase()}"

            (buttonList.adapter as ExpandedAreaButtonListAdapter).updateButtonList(epgEvent)

            // Which preview widget shows depends on the layout type, and for VIDEO and IMAGE also
            // on showingExpandedArea, meaning the last action was EXPAND or UPDATE.
            when(epgData.layout.expandPreviewType) {
                Layout.ExpandPreview.NONE -> {
                    this.previewLayout.visibility = View.GONE
                }
                Layout.ExpandPreview.VIDEO -> {
                    this.player_view.visibility = if (showingExpandedArea) View.VISIBLE else View.GONE
                    this.channelThumbnail.visibility = View.GONE
                }
                Layout.ExpandPreview.IMAGE -> {
                    this.player_view.visibility = View.GONE
                    this.channelThumbnail.visibility = if (showingExpandedArea) View.VISIBLE else View.GONE
                    // The thumbnail uses the channel image, sized from the expanded-item
                    // dimensions.
                    EPGUtil.loadImageInto(view.context, epgEvent.epgChannel.imageURL, view.context.resources.getDimensionPixelSize(R.dimen.expanded_item_player_width), view.context.resources.getDimensionPixelSize(R.dimen.expanded_item_height), channelThumbnail)
                }
                Layout.ExpandPreview.DEFAULT -> {
                }
                else -> {
                }
            }


            // Progress is shown only for the event that is airing now while the area is expanded.
            // The old job is cancelled first, so each holder runs at most one loop.
            if (showingExpandedArea && epgEvent.isCurrent) {
                progressBar.visibility = View.VISIBLE
                eventProgressJob.cancel()
                eventProgressJob = CoroutineScope(Dispatchers.Main).launch {
                    // Runs on the main thread every 10 seconds until a later bind cancels it.
                    while (true) {

                        val now = System.currentTimeMillis()
                        val currentCalendar = Calendar.getInstance().apply { timeInMillis = now }
                        val eventStartMillis = epgEvent.startTime
                        val eventStartCalendar = Calendar.getInstance().apply { timeInMillis = eventStartMillis }

                        val diff = now - eventStartMillis


                        // Whole minutes since the event started; integer division drops seconds.
                        var minuteOfProgress = diff / (1000 * 60)
                        val maxMinutes = 60.0
                        var currentEventDuration = 60.0
                        val eventDuration = epgEvent.durationInInt


                        // For events up to 60 minutes the bar is elapsed over duration. For
                        // example, 15 minutes into a 45-minute event gives 15 / 45 * 100 = 33.
                        if (eventDuration <= 60) {
                            currentEventDuration = eventDuration.toDouble()
                        }

                        else {
                            // For longer events the scale is a 60-minute window. If the event
                            // began on another day of the month, progress is 60 plus the minutes
                            // since midnight. For example, 00:20:30 gives (3600000 + 0 + 1200000 +
                            // 30000) / 60000 = 80.
                            if (eventStartCalendar.get(Calendar.DAY_OF_MONTH) != currentCalendar.get(Calendar.DAY_OF_MONTH)) {
                                val cal60InMillis = 60 * 60 * 1000
                                val calHourInMillis = (currentCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000)
                                val calMinuteInMillis = (currentCalendar.get(Calendar.MINUTE) * 60 * 1000)
                                val calSecondInMillis = (currentCalendar.get(Calendar.SECOND) * 1000)
                                minuteOfProgress = ((cal60InMillis + calHourInMillis + calMinuteInMillis + calSecondInMillis) / (1000 * 60)).toLong()
                            }
                            else {
                                // For a same-day start, progress is the minute within the current
                                // hour. For example, 14:25 gives 25, and 25 / 60 * 100 = 41.
                                minuteOfProgress = currentCalendar.get(Calendar.MINUTE).toLong()
                            }
                            currentEventDuration = maxMinutes
                        }

                        // This is a double division; toInt truncates the percentage for the bar.
                        val percentage = (minuteOfProgress )/currentEventDuration * 100
                        progressBar.progress = percentage.toInt()

                        delay(10000L)
                    }
                }
            }
            else {
                // Any running loop is stopped and the bar hidden for events that are not airing or
                // when the area is collapsed.
                eventProgressJob.cancel()
                progressBar.visibility = View.GONE
            }

        }

        fun isInterceptingButtonList(absoluteX: Float, absoluteY: Float): Boolean {
            return this@ChildViewHolder.buttonList.isPointInsideView(absoluteX, absoluteY)
        }

        fun handleEvent(event: MotionEvent) {
            // Events are handled when they fall inside the list or while a drag is under way, so a
            // drag that leaves the list is still tracked.
            if (buttonList.isPointInsideView(event.rawX, event.rawY) || isButtonListScrolling)  {
                handleButtonListEvent(event)
            }
        }

        private fun handleButtonListEvent(event: MotionEvent) {
            when (event.action) {
                // Records the start position and time so ACTION_UP can measure the total move and
                // duration.
                MotionEvent.ACTION_DOWN -> {
                    mx = event.x
                    my = event.y
                    distanceOnMoveStateX = event.x
                    distanceOnMoveStateY = event.y
                    timeOnMoveState = System.currentTimeMillis()
                }

                MotionEvent.ACTION_MOVE -> {
                    curX = event.x
                    curY = event.y
                    isButtonListScrolling = true
                    // Scrolls by the delta since the last move. A finger moving left makes mx -
                    // curX positive, and the content follows the finger.
                    buttonList.scrollBy((mx - curX).toInt(), 0)
                    mx = curX
                    my = curY
                }

                MotionEvent.ACTION_CANCEL -> {
                    isButtonListScrolling = false
                }

                MotionEvent.ACTION_UP -> {
                    // The stored start values become the total displacement and the press
                    // duration.
                    distanceOnMoveStateX = event.x - distanceOnMoveStateX
                    distanceOnMoveStateY = event.y - distanceOnMoveStateY
                    timeOnMoveState = System.currentTimeMillis() - timeOnMoveState
                    isButtonListScrolling = false
                    // A short touch that barely moved counts as a tap on the button under the finger
                    if (Math.abs(distanceOnMoveStateX) < 10 && Math.abs(distanceOnMoveStateY) < 10 && timeOnMoveState < 1000)  {
                        // The tap is matched by screen coordinates to the button under the finger,
                        // then delivered as a click.
                        val childViewButtonItem = this@ChildViewHolder.getChildViewButtonItemByCoordinates(event.rawX, event.rawY)
                        childViewButtonItem?.findViewById<TextView>(R.id.button)?.performClick()
                    } else {
                        // Not a tap, so the last bit of movement since the final ACTION_MOVE is
                        // applied as scroll.
                        curX = event.x
                        curY = event.y
                        buttonList.scrollBy((mx - curX).toInt(), 0)
                    }
                }
            }
        }

        /**
         * Only items the layout manager reports as visible are searched; the whole item view is
         * returned when its button contains the point.
         */
        fun getChildViewButtonItemByCoordinates(absoluteX: Float, absoluteY: Float) : View? {
            val layoutManager = this@ChildViewHolder.buttonList.layoutManager as LinearLayoutManager
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()

            for (i in  first..last) {
                val view = this@ChildViewHolder.buttonList.findViewHolderForAdapterPosition(i)?.itemView
                val textView = view?.findViewById<TextView>(R.id.button)


                if (textView?.isPointInsideView(absoluteX, absoluteY) == true) {
                    return view
                }
            }
            return null
        }
    }

    fun updateCurrentChannelFavorites(isFavorite: Boolean) {
        // Sets the favorite flag on the selected channel. Any exception from the lookup, for
        // example with no selection, is swallowed, so the call then does nothing.
        try {
            epgData.getChannel(selectedChannelIndex).isFavorite = isFavorite
            currentGroupView?.getTouchedRecyclerViewTag()
        } catch (ignore: Exception) {
        }
    }

    fun onDetach() {
        // The predicate is always true, so every adapter is detached and the list ends up empty.
        channelEventListAdapters.removeAll {
            it.onDetach()
            true
        }
    }

    /**
     * True when the last click expanded or updated the detail area; ChildViewHolder.bind reads it
     * to choose preview visibility and whether to show progress.
     */
    val showingExpandedArea: Boolean
        get() = previousChildViewAction == ChildViewAction.EXPAND || previousChildViewAction == ChildViewAction.UPDATE

    enum class ChildViewAction {
        /**
         * EXPAND opens the area, UPDATE rebinds an open area to another event, COLLAPSE closes it,
         * and DEFAULT is used when previews are off.
         */
        UPDATE, EXPAND, COLLAPSE, DEFAULT
    }

    val channelList: List<EPGChannel>
        get() = epgData.channelList

    /**
     * Receives the action chosen for each event click, together with the channel index, the event
     * index and the event.
     */
    interface ChannelEventClickListener {
        fun onChannelEventClick(
            childViewAction: ChildViewAction,
            channelIndex: Int,
            channelEventIndex: Int,
            epgEvent: EPGEvent
        )
    }
}
