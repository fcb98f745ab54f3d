package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents

/**
 * The channels of live player F, the playing one selected; a click gives the channel and its
 * position to onChannelClicked.
 */
class LivePlayerFChannelsAdapter(
    private val channels: List<Contents>,
    private val onChannelClicked: (contents: Contents, channelPosition: Int) -> Unit
) : RecyclerView.Adapter<LiveChannelViewHolder>() {

    private var selectedChannelPosition = RecyclerView.NO_POSITION

    /**
     * The position of the channel with that id, or 0 (the first channel) when none has it.
     */
    fun getPositionById(channelId: Int): Int =
        channels.indexOfFirst { it.id == channelId }.coerceAtLeast(0)

    fun setSelectedChannelPosition(position: Int) {
        val previous = selectedChannelPosition
        selectedChannelPosition = position
        if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveChannelViewHolder =
        LiveChannelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_live_channel, parent, false))

    override fun onBindViewHolder(holder: LiveChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.bind(channel.image?.imageUrl, channel.name, channel.scheduling, position == selectedChannelPosition)
        holder.itemView.setOnClickListener {
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelectedChannelPosition(clickedPosition)
            onChannelClicked(channels[clickedPosition], clickedPosition)
        }
    }

    override fun getItemCount(): Int = channels.size
}
