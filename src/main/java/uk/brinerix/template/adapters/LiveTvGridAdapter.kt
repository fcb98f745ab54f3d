/*
 * Appends pages into the caller's own mutable list, so the caller sees each addition and must
 * notify the adapter of any change it makes itself. Each row's highlight comes from the channel's
 * isSelected flag, which this adapter never changes. Clicks only report the channel and its
 * position.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents

/**
 * The grid of live TV channels, filled page by page (addItems); a click gives the channel and its
 * position to onChannelClicked.
 */
class LiveTvGridAdapter(
    private val channels: MutableList<Contents>,
    private val onChannelClicked: (contents: Contents, position: Int) -> Unit
) : RecyclerView.Adapter<LiveChannelViewHolder>() {

    fun addItems(newChannels: List<Contents>) {
        val previousSize = channels.size
        // The old size is taken before adding. With 20 channels and a page of 20, positions 20 to
        // 39 are inserted.
        channels.addAll(newChannels)
        notifyItemRangeInserted(previousSize, newChannels.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveChannelViewHolder =
        LiveChannelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_live_channel, parent, false))

    override fun onBindViewHolder(holder: LiveChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.bind(channel.image?.imageUrl, channel.name, channel.scheduling, channel.isSelected)
        holder.itemView.setOnClickListener {
            val clickedPosition = holder.bindingAdapterPosition
            // The position is read at click time. A holder no longer in the adapter reports
            // nothing.
            if (clickedPosition != RecyclerView.NO_POSITION) onChannelClicked(channels[clickedPosition], clickedPosition)
        }
    }

    override fun getItemCount(): Int = channels.size
}
