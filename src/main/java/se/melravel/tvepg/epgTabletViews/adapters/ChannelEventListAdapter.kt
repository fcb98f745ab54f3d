package se.melravel.tvepg.epgTabletViews.adapters

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max
import kotlin.math.roundToInt

import se.melravel.tvepg.R
import se.melravel.tvepg.epg.EPGData
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.interfaces.ComputedProperties

/**
 * The cells of one channel's row, side by side in time order. A cell is as wide as its time in the
 * day takes of the time slots (timeSlotItemWidth per timeSlotItemDuration), margins included, so
 * that the cells line up with the slots above them. The programme on now is marked (activated, with
 * the on-now label), the row's selection is selected; a click on a programme is reported, one on a
 * time without a programme is not. The marks follow the clock, once a minute while the row is shown.
 */
class ChannelEventListAdapter(
    private val epgData: EPGData,
    val computedProperties: ComputedProperties,
    private val channelEventClickListener: ChannelEventClickListener
) : RecyclerView.Adapter<ChannelEventListAdapter.ViewHolder>() {

    @get:JvmName("channelEventListProperty")
    val channelEventList = mutableListOf<EPGEvent>()

    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            notifyDataSetChanged()
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    /**
     * The view that shows the row's selected programme, while one does.
     */
    var defaultSelectedView: View? = null
        private set

    fun getChannelEventList(): List<EPGEvent> = channelEventList

    /**
     * Shows the cells, after those shown already when appending, else instead of them.
     */
    fun addItems(items: List<EPGEvent>, append: Boolean) {
        if (!append) {
            channelEventList.clear()
            defaultSelectedView = null
        }
        channelEventList.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.epg_channel_event_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(channelEventList[position])
    }

    override fun getItemCount(): Int = channelEventList.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        handler.removeCallbacks(refresh)
        handler.postDelayed(refresh, REFRESH_MILLIS)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        handler.removeCallbacks(refresh)
    }

    /**
     * Stops following the clock and lets the cells go.
     */
    fun onDetach() {
        handler.removeCallbacks(refresh)
        defaultSelectedView = null
        channelEventList.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.channel_event_item_title)
        private val time: TextView = view.findViewById(R.id.channel_event_item_time)
        private val onNow: TextView = view.findViewById(R.id.channel_event_item_on_now)

        init {
            view.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val epgEvent = channelEventList[position]
                if (epgEvent.scheduleData != null) {
                    channelEventClickListener.onChannelEventClick(position, epgEvent)
                }
            }
        }

        fun bind(epgEvent: EPGEvent) {
            val resources = itemView.resources
            val rightMargin = resources.getDimensionPixelSize(R.dimen.channel_event_right_margin)
            val width = (computedProperties.timeSlotItemWidth * epgEvent.durationInCurrentDay.toFloat() /
                    computedProperties.timeSlotItemDuration).roundToInt()
            val params = itemView.layoutParams as RecyclerView.LayoutParams
            if (epgEvent.isEndTimeForMeasurementModified && epgEvent.isEventOfOneMinute) {
                // Too short to hold its margins: it takes its full width and overlaps the next cell.
                params.marginStart = 0
                params.marginEnd = -rightMargin
                params.width = width + rightMargin
            } else {
                params.marginStart = resources.getDimensionPixelSize(R.dimen.channel_event_left_margin)
                params.marginEnd = rightMargin
                params.width = max(0, width - computedProperties.channelEventMargins)
            }
            itemView.layoutParams = params

            title.text = epgEvent.title
            time.text = if (epgEvent.scheduleData == null) "" else
                "${epgEvent.currentTimeSlot.startInStringFormat} - ${epgEvent.currentTimeSlot.endInStringFormat}"
            onNow.text = Constants.ON_NOW
            onNow.visibility = if (epgEvent.isCurrent) View.VISIBLE else View.GONE
            itemView.isActivated = epgEvent.isCurrent
            itemView.isSelected = epgEvent.isSelected

            if (epgEvent.isSelected) {
                defaultSelectedView = itemView
            } else if (defaultSelectedView === itemView) {
                defaultSelectedView = null
            }
        }
    }

    interface ChannelEventClickListener {
        fun onChannelEventClick(channelEventIndex: Int, epgEvent: EPGEvent)
    }

    companion object {
        private const val REFRESH_MILLIS = 60 * 1000L
    }
}
