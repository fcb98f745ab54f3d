/*
 * Shows the guide's time slots from epgData in a row, each sized to the computed slot width and
 * labelled with its start time. A main-thread handler redraws every slot once a minute, from
 * attach until detach or onDetach, so that the activated mark moves to the slot holding
 * computedProperties.currentTimeOfDay. updateCurrentTimeSlot turns that mark on or off for all
 * slots.
 */
package se.melravel.tvepg.epgTabletViews.adapters

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.melravel.tvepg.R
import se.melravel.tvepg.epg.EPGData
import se.melravel.tvepg.interfaces.ComputedProperties

/**
 * The guide's time slots in a row, each timeSlotItemWidth wide and headed by its start time. The
 * slot that holds now is marked (activated) while the current slot is shown; the mark follows the
 * clock, once a minute while the row is shown.
 */
class TimeSlotListAdapter(
    private val epgData: EPGData,
    private val computedProperties: ComputedProperties
) : RecyclerView.Adapter<TimeSlotListAdapter.ViewHolder>() {

    /**
     * While false, no slot is activated, whatever the time.
     */
    private var showCurrentTimeSlot = true

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posts itself again after each run, so it keeps repeating each minute until its callbacks are
     * removed.
     */
    private val refresh = object : Runnable {
        override fun run() {
            notifyDataSetChanged()
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    fun updateCurrentTimeSlot(showCurrentTimeSlot: Boolean) {
        this.showCurrentTimeSlot = showCurrentTimeSlot
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.epg_time_slot_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val timeSlot = epgData.getTimeSlotList()[position]
        // The width is set on every bind because recycled views keep whatever width they were
        // given before.
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply { width = computedProperties.timeSlotItemWidth }
        holder.time.text = timeSlot.startInStringFormat
        // With slots built as EPGProvider builds them, half an hour (1,800,000 ms) long, 10:15 is
        // 36,900,000 ms. That falls in slot 20, which spans 36,000,000 to 37,800,000.
        holder.itemView.isActivated = showCurrentTimeSlot && timeSlot.isInsideTimeInterval(computedProperties.currentTimeOfDay)
    }

    override fun getItemCount(): Int = epgData.getTimeSlotList().size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Removing first leaves one pending refresh at most, even if the adapter is attached
        // again.
        handler.removeCallbacks(refresh)
        // The first redraw comes one minute after attaching, not straight away.
        handler.postDelayed(refresh, REFRESH_MILLIS)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        handler.removeCallbacks(refresh)
    }

    /**
     * Stops following the clock.
     */
    fun onDetach() {
        handler.removeCallbacks(refresh)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.time_slot_text)
    }

    companion object {
        /**
         * 60,000 ms, one minute.
         */
        private const val REFRESH_MILLIS = 60 * 1000L
    }
}
