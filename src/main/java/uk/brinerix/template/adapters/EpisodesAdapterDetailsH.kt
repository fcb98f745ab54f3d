/*
 * Works on its own copy of the episodes, so later changes to the caller's list don't show here.
 * addItems appends a page and updateItems replaces the whole list. The highlight is a single
 * stored position that setSelectedItem redraws. The click handler moves the highlight first, then
 * passes false, the full list, the position and the episode to the listener.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents

/**
 * The episodes of a season on details H, the one being played highlighted. A click selects the
 * episode and tells the listener; showing the last one asks for more.
 */
class EpisodesAdapterDetailsH(
    episodes: List<Contents>?,
    private val listener: EpisodesAdapter.OnEpisodeItemClickListener?,
    private val scaleType: String?,
    private val ratio: Float
) : RecyclerView.Adapter<EpisodeViewHolder>() {

    /**
     * A null list starts the adapter empty.
     */
    private val episodes: MutableList<Contents> = episodes.orEmpty().toMutableList()
    /**
     * NO_POSITION (-1) means that no row is highlighted.
     */
    private var selectedItem = RecyclerView.NO_POSITION

    /**
     * This returns the adapter's working list itself, so it reflects later pages and replacements.
     */
    val playlistContent: List<Contents> get() = episodes

    fun addItems(newEpisodes: List<Contents>?) {
        newEpisodes ?: return
        // New rows are reported from the old end. With 10 episodes and a page of 5, positions 10
        // to 14 are inserted.
        val previousSize = episodes.size
        episodes.addAll(newEpisodes)
        notifyItemRangeInserted(previousSize, newEpisodes.size)
    }

    /**
     * Shows another list of episodes, keeping no selection.
     */
    fun updateItems(newEpisodes: List<Contents>?) {
        episodes.clear()
        episodes.addAll(newEpisodes.orEmpty())
        // The old position would point at a different episode in the new list, so it is dropped.
        selectedItem = RecyclerView.NO_POSITION
        // Every position may have changed, so the whole list redraws.
        notifyDataSetChanged()
    }

    /**
     * Only the old and new rows redraw. A value of -1 on either side skips that row. Positions are
     * not checked against the list.
     */
    fun setSelectedItem(position: Int) {
        val previous = selectedItem
        selectedItem = position
        if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous)
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
    }

    /**
     * Highlights the episode with that id; no episode has -1.
     */
    fun selectItemById(id: Int) {
        // When no episode has the id, indexOfFirst gives -1 and the highlight is cleared.
        setSelectedItem(episodes.indexOfFirst { it.id == id })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder =
        EpisodeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_episode_g_h, parent, false))

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(episodes[position], scaleType, ratio)
        val selected = position == selectedItem
        holder.itemView.isSelected = selected
        // 0 is a fully transparent colour. The background is set on every bind because holders are
        // reused across positions.
        holder.itemView.setBackgroundColor(
            if (selected) ContextCompat.getColor(holder.itemView.context, R.color.colorAccent) else 0
        )
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, because the bound position can be stale
            // after rows are inserted. NO_POSITION means the holder has left the adapter.
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelectedItem(clickedPosition)
            listener?.onClickEpisodeDetails(false, episodes, clickedPosition, episodes[clickedPosition])
        }
        // Runs each time the last row is bound, including when it scrolls back into view, so the
        // listener can get repeated calls.
        if (position == episodes.size - 1) listener?.loadMoreEpisodes()
    }

    override fun getItemCount(): Int = episodes.size
}
