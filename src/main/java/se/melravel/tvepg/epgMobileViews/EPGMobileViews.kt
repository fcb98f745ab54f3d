/*
 * Phone guide grid. Callers must use this order: setEPGData and setCurrentDateTime first, then
 * setNumHoursWithTimeSlot. That last call builds the slot adapter, the scroll sync handler and the
 * row adapter, and each of these reads epgData and the slot geometry as they stand at that moment.
 * Each row holder creates its own ChannelEventListAdapter and joins it to the sync handler. The
 * adapters call back into this view, as ComputedProperties, for widths, durations and the current
 * time of day. onDetach stops every adapter's once-a-minute refresh, and each rebuild calls it
 * first.
 */
package se.melravel.tvepg.epgMobileViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import java.util.Calendar

import kotlin.math.roundToInt

import org.joda.time.LocalDateTime

import se.melravel.tvepg.R
import se.melravel.tvepg.epg.EPGClickListener
import se.melravel.tvepg.epg.EPGData
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epg.misc.EPGUtil
import se.melravel.tvepg.epgTabletViews.LockableScrollLinearLayoutManager
import se.melravel.tvepg.epgTabletViews.adapters.ChannelEventListAdapter
import se.melravel.tvepg.epgTabletViews.adapters.TimeSlotListAdapter
import se.melravel.tvepg.epgTabletViews.extensions.setTouchedRecyclerViewTag
import se.melravel.tvepg.epgTabletViews.handlers.SynchronizableParentViewHandler
import se.melravel.tvepg.interfaces.ComputedProperties
import se.melravel.tvepg.interfaces.EPGTablet
import se.melravel.tvepg.model.EPGProvider

/**
 * The guide's grid on a phone: the time slots on top, then a row per channel, its logo and its
 * cells, which scroll sideways together with the slots (SynchronizableParentViewHandler). A row
 * starts at the slot that holds now on the day shown (the day's first or last slot on other days).
 * A click on a programme is reported to the EPGClickListener; rows do not expand.
 */
class EPGMobileViews @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr),
    EPGTablet,
    ComputedProperties {

    /**
     * Stays null until setEPGClickListener is called, so clicks before then are dropped.
     */
    private var epgClickListener: EPGClickListener? = null
    /**
     * The slot and cell adapters receive this reference when setNumHoursWithTimeSlot builds them.
     * A later setEPGData does not reach them until the next rebuild.
     */
    private var epgData: EPGData = EPGProvider()
    /**
     * Midnight of the day shown; getCurrentTimeOfDay measures from this point.
     */
    private var currentDateTime: LocalDateTime = LocalDateTime.now().withMillisOfDay(0)
    /**
     * With the defaults of 1 and 1, a single slot fills the width until setNumHoursWithTimeSlot
     * sets real values.
     */
    private var numHours: Float = 1f
    private var timeSlotDuration: Float = 1f
    private var numChannels: Int = 1
    /**
     * Null until the first setNumHoursWithTimeSlot, and replaced by each later one; rows created
     * while it is null are never synced.
     */
    private var synchronizableParentViewHandler: SynchronizableParentViewHandler? = null
    /**
     * Holds each row's adapter as its holder is created, so onDetach can stop all their timers.
     */
    private val channelEventListAdapters = mutableListOf<ChannelEventListAdapter>()

    init {
        orientation = VERTICAL
        // Inflating with attachToRoot set adds the epg_mobile views directly into this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.epg_mobile, this, true)
        findViewById<RecyclerView>(R.id.epg_rv).layoutManager = LinearLayoutManager(context)
    }

    private val timeSlotList: RecyclerView get() = findViewById(R.id.time_slot_list)

    private val channelRows: RecyclerView get() = findViewById(R.id.epg_rv)

    override fun setEPGClickListener(epgClickListener: EPGClickListener) {
        this.epgClickListener = epgClickListener
    }

    /**
     * Shown from the next setNumHoursWithTimeSlot on.
     */
    override fun setEPGData(epgData: EPGData) {
        this.epgData = epgData
    }

    /**
     * The day shown; its time of day is dropped.
     */
    fun setCurrentDateTime(dateTime: LocalDateTime) {
        currentDateTime = dateTime.withMillisOfDay(0)
    }

    /**
     * Lays the grid out anew, with numHours of timeSlotDuration-hour slots across the screen.
     */
    override fun setNumHoursWithTimeSlot(numHours: Float, timeSlotDuration: Float, numChannels: Int) {
        this.numHours = numHours
        this.timeSlotDuration = timeSlotDuration
        this.numChannels = numChannels
        // Stops the old slot and row adapters' refresh timers before they are replaced, so they
        // don't keep posting.
        onDetach()

        // The label column matches the channel column plus the cell margin, so the first slot
        // starts above the first cell.
        findViewById<View>(R.id.label_layout).layoutParams.width = getTimeSlotFirstElementStartPadding()
        timeSlotList.layoutManager = LockableScrollLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        timeSlotList.adapter = TimeSlotListAdapter(epgData, this)

        val header = findViewById<View>(R.id.time_slot_header)
        // The sync handler starts at the offset of the slot that holds now, and keeps the lists
        // with the two ids scrolled alike.
        synchronizableParentViewHandler = SynchronizableParentViewHandler(
            getTimeSlotCurrentTimeOffset(), R.id.time_slot_list, R.id.channel_event_list
        ).also {
            it.addParentView(header, R.id.time_slot_list, true)
            // Moves the header's slots to that offset straight away.
            it.resyncRecyclerViewHorizontally(header, false)
        }
        // A fresh row adapter makes every row be created and bound again.
        channelRows.adapter = ChannelRowAdapter()
    }

    /**
     * Lets the slots and rows stop following the clock.
     */
    fun onDetach() {
        (timeSlotList.adapter as TimeSlotListAdapter?)?.onDetach()
        // The predicate always returns true, so each adapter is detached and the list ends up
        // empty.
        channelEventListAdapters.removeAll {
            it.onDetach()
            true
        }
    }

    /**
     * Example: 3 hours of 0.5-hour slots gives 6 visible slots; 2.5 hours of 1-hour slots rounds
     * to 3.
     */
    private fun getNumberOfVisibleSlots(): Int = (numHours / timeSlotDuration).roundToInt()

    override fun getTimeSlotItemWidth(): Int {
        // Example: a 900 px list holding 6 slots gives slots 150 px wide.
        return (getTimeSlotListWidth().toFloat() / getNumberOfVisibleSlots()).roundToInt()
    }

    /**
     * The grid's width (the screen's before it is laid out) less the channel column.
     */
    override fun getTimeSlotListWidth(): Int {
        // The view's width is 0 until it has been laid out.
        val gridWidth = if (width > 0) width else resources.displayMetrics.widthPixels
        return gridWidth - getTimeSlotFirstElementStartPadding()
    }

    /**
     * Example: 0.5 hours gives 1,800,000 ms.
     */
    override fun getTimeSlotItemDuration(): Long = (timeSlotDuration * 60f * 60f * 1000).toLong()

    override fun getTimeSlotOffsetByIndex(index: Int): Int = index * getTimeSlotItemWidth()

    override fun getTimeSlotCurrentTimeOffset(): Int {
        // For today this finds the slot holding now. For a past day the elapsed time runs past the
        // day's end and gives the last slot; for a future day it is negative and gives the first.
        return getTimeSlotOffsetByIndex(epgData.getTimeSlotIndex(getCurrentTimeOfDay()))
    }

    override fun getTimeSlotCurrentTimeOffsetCentered(): Int {
        // Subtracts half the list width so that now sits mid-list. Example: 600 - 450 = 150. The
        // result can be negative early in the day.
        return getTimeSlotCurrentTimeOffset() - (getTimeSlotListWidth().toFloat() / 2).roundToInt()
    }

    override fun getTimeSlotFirstElementStartPadding(): Int {
        return getChannelRowWidth() + resources.getDimensionPixelSize(R.dimen.channel_event_left_margin)
    }

    override fun getChannelRowHeight(): Int = resources.getDimensionPixelSize(R.dimen.epg_channel_row_height)

    override fun getChannelRowWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.channel_item_width) + resources.getDimensionPixelSize(R.dimen.channel_item_right_margin)
    }

    /**
     * ChannelEventListAdapter subtracts this from each cell's width.
     */
    override fun getChannelEventMargins(): Int {
        return resources.getDimensionPixelSize(R.dimen.channel_event_left_margin) + resources.getDimensionPixelSize(R.dimen.channel_event_right_margin)
    }

    override fun getAvailableChannelListHeight(): Int {
        return resources.getDimensionPixelSize(R.dimen.time_slot_item_height) + epgData.channelCount * getChannelRowHeight()
    }

    override fun getCurrentTimeOfDay(): Long {
        // Now minus the shown day's midnight in the device's zone. Example: with yesterday shown,
        // this exceeds 86,400,000 ms.
        return Calendar.getInstance().timeInMillis - currentDateTime.toDateTime().millis
    }

    private inner class ChannelRowAdapter : RecyclerView.Adapter<ChannelRowAdapter.RowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val row = LayoutInflater.from(parent.context).inflate(R.layout.epg_tablet_channel_row, parent, false)
            // Every row gets the same fixed height, the one that getAvailableChannelListHeight
            // counts on.
            row.layoutParams.height = getChannelRowHeight()
            return RowViewHolder(row)
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int = epgData.channelCount

        inner class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val channelIcon: ImageView = view.findViewById(R.id.channel_icon)
            private val channelEventList: RecyclerView = view.findViewById(R.id.channel_event_list)

            init {
                (channelEventList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
                channelEventList.layoutManager = LockableScrollLinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                // One adapter per holder, reused as the holder is rebound to other channels.
                val adapter = ChannelEventListAdapter(epgData, this@EPGMobileViews, object : ChannelEventListAdapter.ChannelEventClickListener {
                    override fun onChannelEventClick(channelEventIndex: Int, epgEvent: EPGEvent) {
                        // The position is read at click time because the holder may since have
                        // been bound to another channel. It is NO_POSITION while the row is being
                        // removed or laid out anew.
                        val channelIndex = bindingAdapterPosition
                        if (channelIndex != RecyclerView.NO_POSITION) {
                            // Always passes false for isCollapse, because rows here never expand.
                            epgClickListener?.onEventClicked(channelIndex, channelEventIndex, epgEvent, false)
                        }
                    }
                })
                channelEventList.adapter = adapter
                channelEventListAdapters.add(adapter)
                // The row joins the sync only if setNumHoursWithTimeSlot has already created the
                // handler.
                synchronizableParentViewHandler?.addParentView(view, R.id.channel_event_list)
            }

            fun bind(position: Int) {
                val channel = epgData.getChannel(position)
                val channelRowWidth = getChannelRowWidth()
                // The logo is fitted inside the channel column's width and the row's height.
                EPGUtil.loadImageInto(itemView.context, channel.imageURL, channelRowWidth, getChannelRowHeight(), channelIcon)
                channelIcon.contentDescription = channel.name
                (channelEventList.adapter as ChannelEventListAdapter).addItems(epgData.getEvents(position), false)
                // A recycled row is realigned with the slots.
                itemView.setTouchedRecyclerViewTag(position)
                // Brings a recycled row's cells back to the header's scroll position.
                synchronizableParentViewHandler?.resyncRecyclerViewHorizontally(channelEventList, false)
            }
        }
    }
}
