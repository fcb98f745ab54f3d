/*
 * Builds the action buttons shown for one programme in an expanded row of the guide.
 * updateButtonList stores the programme, picks the buttons in a fixed order (watch, favourites,
 * reminder) from the programme's state and the layout's features, and redraws the list.
 * onBindViewHolder labels each button from that stored programme and passes its clicks to the
 * listener with the button type and the programme. updateButtonList must run before anything can
 * be bound.
 */
package se.melravel.tvepg.epgTabletViews.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.melravel.tvepg.R
import se.melravel.tvepg.app.EPGManager
import se.melravel.tvepg.epg.domain.EPGEvent
import se.melravel.tvepg.epgUtils.Constants
import se.melravel.tvepg.model.Layout

/**
 * The buttons of an expanded row, for its programme: Watch while it is on, the channel's
 * favourite while favourites are on, and its reminder before it starts. They are spaced by the
 * app's decoration for horizontal lists.
 */
class ExpandedAreaButtonListAdapter(
    private val layout: Layout,
    private val onExpandedAreaButtonClickListener: OnExpandedAreaButtonClickListener
) : RecyclerView.Adapter<ExpandedAreaButtonListAdapter.ViewHolder>() {

    /**
     * The buttons in display order; an adapter position indexes straight into this list.
     */
    private val buttons = mutableListOf<ButtonType>()
    /**
     * Null until the first updateButtonList, so binds before then leave their views untouched.
     */
    private var epgEvent: EPGEvent? = null

    fun updateButtonList(epgEvent: EPGEvent) {
        this.epgEvent = epgEvent
        // The list is rebuilt from empty on each update. For example, a programme on now, with
        // favourites on and a start already past, gives PLAY then FAVORITES.
        buttons.clear()
        if (epgEvent.isCurrent) buttons.add(ButtonType.PLAY)
        if (layout.epgFeatures.isChannelFavoritesActive) buttons.add(ButtonType.FAVORITES)
        // A null scheduleData counts as no reminder because of the comparison with true.
        if (epgEvent.scheduleData?.isReminderOptionAvailable == true) buttons.add(ButtonType.REMINDERS)
        // The whole list is redrawn because both the count and the order of the buttons can
        // change.
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Adds the app's item decoration for spacing each time the adapter is attached to a
        // RecyclerView.
        recyclerView.addItemDecoration(EPGManager.getAppGlobalSettings().itemDecoration())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.epg_expanded_area_button_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Skips binding until a programme has been set.
        val event = epgEvent ?: return
        val buttonType = buttons[position]
        holder.button.text = when (buttonType) {
            ButtonType.PLAY -> Constants.WATCH_BUTTON_LABEL
            // With the default constants, a favourite channel reads "{fa-heart} Favourites" and
            // any other channel reads "{fa-heart-o} Favourites".
            ButtonType.FAVORITES ->
                (if (event.epgChannel.isFavorite) Constants.FAVOURITES_FULL else Constants.FAVOURITES_EMTPY) + " " + Constants.FAVOURITES
            ButtonType.REMINDERS ->
                if (EPGManager.getEpgPresenterAdapter().isReminderSet(event.scheduleData.reminderId))
                    Constants.BELL_SLASH + " " + Constants.REMOVE_REMINDER
                else Constants.BELL + " " + Constants.ADD_REMINDER
        }
        // The click reports the type and the programme captured at bind time.
        holder.button.setOnClickListener {
            onExpandedAreaButtonClickListener.onExpandedAreaButtonClick(buttonType, event)
        }
    }

    override fun getItemCount(): Int = buttons.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: TextView = view.findViewById(R.id.button)
    }

    enum class ButtonType {
        PLAY, FAVORITES, REMINDERS
    }

    interface OnExpandedAreaButtonClickListener {
        fun onExpandedAreaButtonClick(buttonType: ExpandedAreaButtonListAdapter.ButtonType, epgEvent: EPGEvent)
    }
}
