package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents

/**
 * The episodes of a season on details G, the one being played on the selected background. A
 * click selects the episode and tells the listener; showing the last one asks for more.
 */
class EpisodesAdapterDetailsG(
    episodes: List<Contents>?,
    private val listener: EpisodesAdapter.OnEpisodeItemClickListener?,
    private val scaleType: String?,
    private val ratio: Float
) : RecyclerView.Adapter<EpisodeViewHolder>() {

    private val episodes: MutableList<Contents> = episodes.orEmpty().toMutableList()
    private var selectedItem = RecyclerView.NO_POSITION

    val allItems: MutableList<Contents> get() = episodes

    fun addItems(newEpisodes: List<Contents>?) {
        newEpisodes ?: return
        val previousSize = episodes.size
        episodes.addAll(newEpisodes)
        notifyItemRangeInserted(previousSize, newEpisodes.size)
    }

    /**
     * Highlights the episode at that position, without telling the listener.
     */
    fun setSelectedItem(position: Int) {
        val previous = selectedItem
        selectedItem = position
        if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous)
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
    }

    fun selectItemById(id: Int) {
        setSelectedItem(episodes.indexOfFirst { it.id == id })
    }

    /**
     * Highlights the episode at that position and tells the listener, as a click does.
     */
    fun selectItem(position: Int) {
        if (position !in episodes.indices) return
        setSelectedItem(position)
        listener?.onClickEpisodeDetails(false, episodes, position, episodes[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder =
        EpisodeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_episode_g_h, parent, false))

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(episodes[position], scaleType, ratio)
        val selected = position == selectedItem
        holder.itemView.isSelected = selected
        holder.itemView.background = AppCompatResources.getDrawable(
            holder.itemView.context,
            if (selected) R.drawable.episode_g_selected else R.drawable.episode_g_unselected
        )
        holder.itemView.setOnClickListener {
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition != RecyclerView.NO_POSITION) selectItem(clickedPosition)
        }
        if (position == episodes.size - 1) listener?.loadMoreEpisodes()
    }

    override fun getItemCount(): Int = episodes.size
}
