/*
 * Shows one programme's title, time span and description in a full-screen popup, with buttons for
 * favourites, reminder, watch and close. getInstance turns a ScheduleData into a nested Bundle
 * through EssentialScheduleData, and onCreateView reads it back from the arguments. Favourite and
 * reminder state are read from the EPGManager presenter adapter. The reminder and watch buttons
 * report to the listener given to setListener, which should be set before the user taps.
 */
package se.melravel.tvepg.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import se.melravel.tvepg.R
import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.databinding.SchedulePopupBinding
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.epgUtils.DateUtils
import se.melravel.tvepg.interfaces.IAlertDlgListener
import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.ScheduleData

class EpgDetailsDialogFragment : DialogFragment() {

    companion object {
        val CHANNEL_ID = "CHANNEL_ID"
        val SCHEDULE_DATA_KEY = "SCHEDULE_DATA_KEY"
        val NAME_KEY = "NAME_KEY"
        val START_TIME_KEY = "START_TIME_KEY"
        val END_TIME_KEY = "END_TIME_KEY"
        val DESCRIPTION_KEY = "DESCRIPTION_KEY"
        val ID_KEY = "ID_KEY"
        val IS_REMINDER_OPTION_AVAILABLE = "IS_REMINDER_OPTION_AVAILABLE"
        val IS_CURRENTLY_LIVE = "IS_CURRENTLY_LIVE_KEY"

        /**
         * Stores the channel id and a nested schedule bundle. isLive is worked out here, so the
         * popup reflects whether the programme was live when the fragment was created, not when it
         * is shown.
         */
        fun getInstance(channel: Content, data: ScheduleData): EpgDetailsDialogFragment {
            return EpgDetailsDialogFragment().apply {
                arguments = Bundle().apply {
                    putLong(CHANNEL_ID, channel.id)
                    putBundle(SCHEDULE_DATA_KEY, EssentialScheduleData(data).exportAsBundle())
                }
            }
        }

        /**
         * Holds only the fields the popup needs, in a form that survives a Bundle round trip.
         * exportAsBundle and the Bundle constructor share the same keys, so a new field must be
         * added to both.
         */
        data class EssentialScheduleData (
            val name: String,
            val startTime: Long,
            val endTime: Long,
            val description: String,
            val id: Long,
            val isReminderOptionAvailable: Boolean,
            val isLive: Boolean
        ) {
            /**
             * id comes from reminderId and is later used to look up whether a reminder is set.
             */
            constructor(scheduleData: ScheduleData): this(
                name = scheduleData.name,
                startTime = scheduleData.startTime,
                endTime = scheduleData.endTime,
                description = scheduleData.description,
                id = scheduleData.reminderId,
                isReminderOptionAvailable = scheduleData.isReminderOptionAvailable,
                isLive = DateUtils.isScheduleActive(scheduleData)
            )

            /**
             * Missing strings become empty, missing longs become 0 and missing booleans become
             * false. An empty name hides the title.
             */
            constructor(bundle: Bundle) : this(
                name = bundle.getString(NAME_KEY, ""),
                startTime = bundle.getLong(START_TIME_KEY),
                endTime = bundle.getLong(END_TIME_KEY),
                description = bundle.getString(DESCRIPTION_KEY, ""),
                id = bundle.getLong(ID_KEY),
                isReminderOptionAvailable = bundle.getBoolean(IS_REMINDER_OPTION_AVAILABLE),
                isLive = bundle.getBoolean(IS_CURRENTLY_LIVE)
            )

            fun exportAsBundle(): Bundle = Bundle().apply {
                putString(NAME_KEY, name)
                putString(DESCRIPTION_KEY, description)
                putLong(START_TIME_KEY, startTime)
                putLong(END_TIME_KEY, endTime)
                putLong(ID_KEY, id)
                putBoolean(IS_REMINDER_OPTION_AVAILABLE, isReminderOptionAvailable)
                putBoolean(IS_CURRENTLY_LIVE, isLive)
            }
        }
    }

    /**
     * Assigned only inside the arguments block of onCreateView. With no arguments, the first read
     * below throws UninitializedPropertyAccessException.
     */
    private lateinit var essentialScheduleData: EssentialScheduleData
    private var channelID: Long = 0
    private var listener: IAlertDlgListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The background colour is applied only when the context, dialog and window all exist.
        context?.let { context ->
            dialog?.let { dialog ->
                dialog.window?.let { window ->
                    val color = ContextCompat.getColor(context, R.color.full_screen_popup_bg_color)
                    window.setBackgroundDrawable(ColorDrawable(color))
                }
            }
        }

        val binding: SchedulePopupBinding = SchedulePopupBinding.inflate(inflater, container, false)

        arguments?.let {
            // getInstance always stores a Bundle under this key. If the key is absent, the cast
            // throws.
            val scheduleList = it.get(SCHEDULE_DATA_KEY) as Bundle
            essentialScheduleData = EssentialScheduleData(scheduleList)
            channelID = it.getLong(CHANNEL_ID)
        }

        binding.title.text = essentialScheduleData.name
        // Times are stored in seconds. getFormattedDate scales them to milliseconds, so a start of
        // 3600 is formatted from 3600000.
        binding.time.text = "${getFormattedDate(essentialScheduleData.startTime)} - ${getFormattedDate(essentialScheduleData.endTime)}"
        binding.desc.text = essentialScheduleData.description

        // If the channel is already a favourite, the icon is described as "remove", otherwise as
        // "add".
        val favoriteIconDesc =
            if (EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channelID))
                R.string.appium_epg_info_remove_favorite_icon
            else R.string.appium_epg_info_add_favorite_icon
        binding.btnFavoriteIcon.contentDescription = getString(favoriteIconDesc)

        // The label is the filled or empty marker, then a space, then the favourites text, chosen
        // by the current favourite state.
        if (EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channelID)) {
            binding.setFavouritesStr(Constants.FAVOURITES_FULL.plus(" ").plus(Constants.FAVOURITES))
        } else {
            binding.setFavouritesStr(Constants.FAVOURITES_EMTPY.plus(" ").plus(Constants.FAVOURITES))
        }

        // The favourite state is read again inside the completion callback, so label and
        // description match the toggled result rather than the state before the tap.
        binding.btnFavourites.setOnClickListener {
            // Refreshes the favourites label and icon description once the toggle completes
            EPGManager.getEpgPresenterAdapter().toggleFavorites(channelID) { _ ->
                if (EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channelID)) {
                    binding.setFavouritesStr(Constants.FAVOURITES_FULL.plus(" ").plus(Constants.FAVOURITES))
                } else {
                    binding.setFavouritesStr(Constants.FAVOURITES_EMTPY.plus(" ").plus(Constants.FAVOURITES))
                }
                binding.btnFavoriteIcon.contentDescription = getString(
                        if (EPGManager.getEpgPresenterAdapter().getFavouritesIDs().contains(channelID))
                            R.string.appium_epg_info_remove_favorite_icon
                        else R.string.appium_epg_info_add_favorite_icon
                )
                Unit
            }
        }
        // The result of isChannelFavouritesActive() is itself called, and its Boolean decides
        // whether the button is shown.
        binding.btnFavourites.visibility = if (EPGManager.getAppGlobalSettings().isChannelFavouritesActive()()) View.VISIBLE else View.GONE

        if (essentialScheduleData.name.isEmpty()) binding.title.visibility = View.GONE
        if (binding.time.text.isBlank()) binding.time.visibility = View.GONE

        binding.btnWatch.text = Constants.WATCH_BUTTON_LABEL

        // Updates the reminder button to reflect the current reminder state of this schedule
        val setupReminderButton: () -> Unit = {
            binding.btnReminder.isSelected =
                EPGManager.getEpgPresenterAdapter().isReminderSet(essentialScheduleData.id)
        }
        // A tap reports false to the listener and leaves the dialog open. The button's selected
        // state is then read again from the adapter.
        binding.btnReminder.setOnClickListener {
            listener?.onAlertFinished(false)
            setupReminderButton()
        }
        // Sets the initial selected state before the first tap.
        setupReminderButton()

        if (!essentialScheduleData.isReminderOptionAvailable) {
            binding.btnReminder.visibility = View.GONE
        }

        // Uses the live flag captured at creation, so a programme that starts later keeps the
        // watch button hidden.
        if (!essentialScheduleData.isLive) {
            binding.btnWatch.visibility = View.GONE
        }

        // The dialog is dismissed first, then the listener gets true.
        binding.btnWatch.setOnClickListener {
            dismiss()
            listener?.onAlertFinished(true)
        }

        binding.closePopupBt.setOnClickListener {
            dismiss()
        }

        return binding.root
    }

    /**
     * Stretches the dialog window to fill the screen each time the fragment starts, alongside the
     * background colour set in onCreateView.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Converts seconds to milliseconds before formatting.
     */
    private fun getFormattedDate(seconds: Long): String {
        return DateUtils.getTimeFormated(seconds * 1000)
    }

    /**
     * The listener is held only in this instance, not in the arguments, so a fragment recreated
     * from its arguments has no listener until this is called again.
     */
    fun setListener(listener: IAlertDlgListener) {
        this.listener= listener
    }

}
