/*
 * Lists a channel's programmes, each row showing the title, time slot, start and end times and a
 * progress bar, plus a status area that depends on whether the programme is live, past or future.
 * The list is a private copy that updateProgramList replaces as a whole, and each change or tap
 * redraws all rows with notifyDataSetChanged. Live rows get a red dot and a live label. Future
 * rows get a bell icon and reminder text, switched by whether the EPGManager reminders list holds
 * the programme's reminder id, and past rows hide the status area. Tapping the status area records
 * the selected row and reports it to the listener.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.epgUtils.DateUtils
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemLiveDInfoBinding
import uk.brinerix.template.extensions.setInvisible
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerLiveAccessibilityIDs
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.StringUtils

class LiveTvDProgramAdapter(
    contents: MutableList<out Scheduling>?,
    private val listener: OnLiveDProgramItemClickListener?,
    private val accessibilityIDs: PlayerLiveAccessibilityIDs?
) :
    RecyclerView.Adapter<LiveTvDProgramAdapter.ViewHolder>() {

    /**
     * Copied, so later changes to the caller's list don't reach the adapter; null gives an empty
     * list.
     */
    private val schedulingList: MutableList<Scheduling> = contents?.toMutableList() ?: mutableListOf()
    private var selectedPosition = 0

    /**
     * Shared presenter that turns the label and icon string resources into the text shown.
     */
    private val presenter = BasePresenter.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                ListItemLiveDInfoBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                )
        )
    }

    override fun onBindViewHolder(holderViews: ViewHolder, position: kotlin.Int) {
        holderViews.bind(schedulingList[position])
    }

    override fun getItemCount(): Int {
        return schedulingList.size
    }

    /**
     * Index of the first live programme, or 0 if none is live, so a non-empty list always yields a
     * valid index.
     */
    fun getLivePosition(): Int {
        val liveScheduling = schedulingList.find { it.isLive }

        return if (liveScheduling == null) 0 else schedulingList.indexOf(liveScheduling)
    }

    /**
     * A null list clears all rows. selectedPosition is kept, so afterwards it may point at a
     * different programme.
     */
    fun updateProgramList(newItems: MutableList<out Scheduling>?) {
        schedulingList.clear()
        newItems?.let { schedulingList.addAll(it) }

        notifyDataSetChanged()
    }

    inner class ViewHolder(private val binding: ListItemLiveDInfoBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(scheduling: Scheduling) {
            val context = binding.root.context
            binding.accessibilityIDs = accessibilityIDs

            binding.title.text = scheduling.name

            // The bottom area with the times and progress is shown only for a live programme.
            binding.bottomInfoContainer.setVisible(scheduling.isLive)

            if (scheduling.isLive) {
                binding.liveStatusContainer.setVisible(true)
                binding.liveStatusIconTv.text = context.getString(R.string.fa_circle)
                binding.liveStatusIconTv.setTextColor(context.resources.getColor(R.color.error_color, null))
                binding.liveStatusLabelTv.text = presenter.loadString(context.getString(R.string.live_tv_label))
                binding.liveStatusLabelTv.setTextColor(
                    context.resources.getColor(
                        R.color.text_color_primary,
                        null
                    )
                )
            }

            if (scheduling.isPast) {
                binding.liveStatusContainer.setInvisible(true)
            }

            if (scheduling.isFuture) {
                binding.liveStatusContainer.setVisible(true)
                // A missing reminders list counts as no reminder, so the row shows the bell and
                // the add-reminder text.
                val iconID = if (EPGManager.getRemindersList()?.contains(scheduling.reminderId) != true) {
                    R.string.fa_bell
                } else {
                    R.string.fa_bell_slash
                }
                binding.liveStatusIconTv.text = presenter.loadString(context.getString(iconID))
                binding.liveStatusIconTv.setTextColor(context.resources.getColorStateList(R.color.main_color_pressed_main_text_color_normal, null))
                val reminderTextID = if (EPGManager.getRemindersList()?.contains(scheduling.reminderId) != true) {
                    R.string.add_reminder
                } else {
                    R.string.remove_reminder
                }
                binding.liveStatusLabelTv.text = presenter.loadString(context.getString(reminderTextID))
                binding.liveStatusLabelTv.setTextColor(context.resources.getColorStateList(R.color.main_color_pressed_main_text_color_normal, null))
            }

            // Current time, used for the progress bar below.
            val date = Date()

            // Start and end times are in seconds
            val startDate = Date(scheduling.startTime * 1000L)
            val endDate = Date(scheduling.endTime * 1000L)

            val startTimeString = DateUtils.deviceTimeFormat.format(startDate)
            val endTimeString = DateUtils.deviceTimeFormat.format(endDate)

            val schedulingSlot = "$startTimeString - $endTimeString"
            binding.multipleInfoTv.text = StringUtils.separateStringsWithSlash(
                schedulingSlot
            )
            // Percent of the slot already elapsed. For example, with start 1000 s, end 4600 s and
            // now 1800 s after the start, 1,800,000 × 100 / 3,600,000 = 50. Multiplying before
            // dividing keeps integer precision, and equal times give 0 to avoid dividing by zero.
            // Past programmes yield values above 100 and future ones values below 0.
            binding.progressBar.progress =
                if (endDate.time == startDate.time) 0
                else ((date.time - startDate.time) * 100 / (endDate.time - startDate.time)).toInt()

            binding.startTimeTv.text = startTimeString
            binding.endTimeTv.text = endTimeString

            binding.root.isSelected = bindingAdapterPosition == selectedPosition
            // Only the status area takes taps, not the whole row. Unlike the channel list, there
            // is no guard for the selected row, so each repeated tap on the same row reaches the
            // listener.
            binding.liveStatusContainer.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                selectedPosition = bindingAdapterPosition

                listener?.onProgramItemClicked(schedulingList[bindingAdapterPosition], bindingAdapterPosition)

                notifyDataSetChanged()
            }
        }
    }

    interface OnLiveDProgramItemClickListener {
        fun onProgramItemClicked(scheduling: Scheduling, position: Int)
    }
}
