/*
 * Renders a fixed list of PlayerContent as channel rows through LiveChannelViewHolder. The adapter
 * never adds to the list or changes it. Selection comes from each item's isSelected flag, so the
 * caller sets the flags and notifies. The selected row's title gets a now-playing suffix, and a
 * click forwards the playlist id, position and content with null as the first argument.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener

/**
 * The channels of live player D's channel list popup, the playing one selected (marked "now
 * playing"). A click tells the listener the channel's playlist id, position and content.
 */
class LivePlayerDRelatedAdapter(
    private val items: List<PlayerContent>,
    private val layout: Layout?,
    private val listener: OnItemClickedListener?,
    private val presenter: BasePresenter?
) : RecyclerView.Adapter<LiveChannelViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_live_channel, parent, false)
        // The popup's grid shares its width between the layout's columns.
        val columns = layout?.columns?.toInt() ?: 0
        // This needs a positive column count and a parent that has been measured. Otherwise the
        // layout's own width stays. With 1080 px and 3 columns each cell gets 360 px, and integer
        // division drops any remainder.
        if (columns > 0 && parent.measuredWidth > 0) view.layoutParams.width = parent.measuredWidth / columns
        return LiveChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: LiveChannelViewHolder, position: Int) {
        val item = items[position]
        // A title of "News" becomes "News - " followed by the now-playing text. A null title still
        // keeps the separator.
        val title = if (item.isSelected) {
            // The resource string goes to the presenter's loadString. The resource string itself
            // is used when there is no presenter or loadString returns null.
            val nowPlaying = holder.itemView.context.getString(R.string.now_playing)
            "${item.title ?: ""} - ${presenter?.loadString(nowPlaying) ?: nowPlaying}"
        } else item.title
        holder.bind(item.thumbnail, title, item.scheduling, item.isSelected)
        holder.itemView.setOnClickListener {
            // The position is read at click time. Holders no longer in the adapter are ignored.
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val clicked = items[clickedPosition]
            listener?.onItemClicked(null, clicked.playlistId, clickedPosition, clicked.content)
        }
    }

    override fun getItemCount(): Int = items.size
}
