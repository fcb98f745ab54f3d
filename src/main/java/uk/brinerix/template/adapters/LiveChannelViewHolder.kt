/*
 * Fills one channel row from the values an adapter passes in. The image is set through
 * ImageUtils.setImage, then the channel name, then a programme line built from LiveTvUtils'
 * current-and-next schedule. Selection shows through both the view's selected state and an accent
 * background. LivePlayerDRelatedAdapter, LivePlayerFChannelsAdapter and LiveTvGridAdapter all use
 * it.
 */
package uk.brinerix.template.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.livetv.LiveTvUtils
import uk.brinerix.template.utils.ImageUtils

/**
 * One live channel of the players' and the live TV's channel lists (layout list_item_live_channel):
 * its image, its name and the programme on air, highlighted when selected.
 */
class LiveChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val image: ImageView = itemView.requireViewById(R.id.live_channel_iv)
    private val name: TextView = itemView.requireViewById(R.id.live_channel_name_tv)
    private val programme: TextView = itemView.requireViewById(R.id.live_channel_programme_tv)

    fun bind(imageUrl: String?, channelName: String?, scheduling: List<Scheduling>?, selected: Boolean) {
        ImageUtils.setImage(image, imageUrl)
        name.text = channelName
        // Only the first entry of the current-and-next list is shown. An empty or null schedule
        // gives null.
        val onAir = LiveTvUtils.getCurrentAndNextSchedule(scheduling).firstOrNull()
        // A missing programme name leaves only the time text, and trim removes the leading space
        // left behind.
        programme.text = onAir?.let { "${it.name ?: ""} ${LiveTvUtils.getTimeInfo(it)}".trim() }
        // The line is hidden rather than left blank when nothing is on air.
        programme.visibility = if (onAir == null) View.GONE else View.VISIBLE
        itemView.isSelected = selected
        // 0 is transparent. The colour is reset on each bind because the view is reused.
        itemView.setBackgroundColor(
            if (selected) ContextCompat.getColor(itemView.context, R.color.colorAccent) else 0
        )
    }
}
