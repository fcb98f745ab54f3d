/*
 * Binds one episode row. It sets the image's height from its width and the ratio, and Picasso
 * loads the resized image URL, with the featured placeholder shown while loading and on error. It
 * then fills the season and episode label, the name and the description. EpisodesAdapterDetailsG
 * and EpisodesAdapterDetailsH both use it.
 */
package uk.brinerix.template.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.widgets.utils.ImageUtils

/**
 * One episode of the details G and H lists (layout list_item_episode_g_h): its image, season and
 * episode numbers, name and description.
 */
class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * requireViewById throws when an id is missing, so a layout without these four ids fails as
     * soon as the holder is created.
     */
    private val image: ImageView = itemView.requireViewById(R.id.episode_image_iv)
    private val number: TextView = itemView.requireViewById(R.id.episode_number_tv)
    private val title: TextView = itemView.requireViewById(R.id.episode_title_tv)
    private val description: TextView = itemView.requireViewById(R.id.episode_description_tv)

    fun bind(episode: Contents?, scaleType: String?, ratio: Float) {
        // This is the width declared in the layout params, not a measured width.
        val width = image.layoutParams.width
        // A ratio of 0 or less keeps the declared height. Otherwise the result is truncated, so a
        // width of 320 and a ratio of 1.6 give 200.
        if (ratio > 0) image.layoutParams.height = (width / ratio).toInt()
        Picasso.get()
            .load(ImageUtils.getResizeImageUrl(episode?.image?.imageUrl, width, image.layoutParams.height, scaleType))
            .placeholder(R.drawable.placeholder_featured)
            .error(R.drawable.placeholder_featured)
            .into(image)
        // A null episode clears all three texts. Season 2, episode 5 shows "S2 E5".
        number.text = episode?.let { "S${it.seasonNumber} E${it.episodeNumber}" }
        title.text = episode?.name
        description.text = episode?.detailsDescription
    }
}
