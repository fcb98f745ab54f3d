/*
 * Shows a row of icon buttons for an asset, each bound through data binding, and reports taps to a
 * ConditionalButtonClickListener. The init block trims the list once, before any binding: entitled
 * users lose the purchase buttons, and everyone else loses the play button. On each bind and each
 * playlist state change, handleDownloadState runs before the button is bound. It switches between
 * the progress views and the icon views, and writes the glyph string into onImage and offImage,
 * which the setIcon binding adapter later renders.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.BindingAdapter

import kotlin.jvm.JvmStatic

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.FabButtonLayoutBinding
import uk.brinerix.template.extensions.isMovie
import uk.brinerix.template.models.dto.AssetLayout.ConditionalButtonImpl
import uk.brinerix.template.models.dto.AssetLayout.IconButton
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.utils.HtmlUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

/**
 * The items are wrapped into PlaylistData, and the base adapter serves them back as
 * playlistContent, which every method here reads and mutates.
 */
class FabButtonsAdapter(videoFeaturesView: VideoFeaturesView?, items: List<IconButton>, private val listener: ConditionalButtonClickListener,
                        isEntitled: Boolean?
) : AppVideoFeaturesRecyclerViewAdapter<IconButton, PlaylistData<IconButton>, FabButtonsAdapter.ViewHolder>(PlaylistData.createPlaylistData<IconButton>(items), videoFeaturesView, false) {

    init {
        // A null isEntitled is treated like false, so the play button is removed.
        if (isEntitled != null && isEntitled) {
            hidePaymentOptions()
        } else {
            hidePlayButton()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = FabButtonLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return super.onCreateViewHolder(parent, viewType, ViewHolder(binding))
    }

    override fun onBindViewHolder(holder: FabButtonsAdapter.ViewHolder, position: Int) {
        // The base binding runs first; the download state and the bind then apply on top of it.
        super.onBindViewHolder(holder, position)
        val button = playlistContent[position]
        handleDownloadState(holder, button)
        holder.bind(button)
    }

    override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: FabButtonsAdapter.ViewHolder, playlistItemData: IconButton) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)
        // Re-runs the same steps as onBindViewHolder, so a live download update changes only this
        // row.
        handleDownloadState(holder, playlistItemData)
        holder.bind(playlistItemData)
    }

    private fun handleDownloadState(holder: FabButtonsAdapter.ViewHolder, item: IconButton?) {
        // The action is matched case-insensitively. Any other action resets the row to the icon
        // views.
        if (item?.action.equals("download", ignoreCase = true)) {
            if (item != null && item.isMovie) {
                // This stays the fallback glyph if none of the state cases below match.
                var downloadIcon: Int = R.string.fa_download
                // This chain decides only which views are visible; the glyph is chosen separately
                // below, in a different priority order.
                if (item?.isDownloadFinished == true) {
                    holder.binding.progressContainerRl.visibility = View.GONE
                    holder.binding.imageTv.visibility = View.VISIBLE
                    holder.binding.iconTv.visibility = View.VISIBLE
                    item.offImage = App.instance.applicationContext.resources.getString(R.string.fa_play)
                } else if (item.isDownloading) {
                    holder.binding.progressContainerRl.visibility = View.VISIBLE
                    holder.binding.imageTv.visibility = View.GONE
                    holder.binding.iconTv.visibility = View.GONE
                    // Progress is truncated, not rounded: 42.7 gives "42%" and a bar value of 42.
                    val progress = item.downloadProgress.toInt()
                    val temp = (progress).toString() + "%"
                    holder.binding.progressTv.text = temp
                    holder.binding.progressBar.progress = progress
                } else if (item.isDownloadPaused && !item.isUserPaused && videoFeaturesView?.isNetworkAvailableToDownloads() == false && item.isDownloadInProgress) {
                    // we still need to show the progress
                    holder.binding.progressContainerRl.visibility = View.VISIBLE
                    holder.binding.imageTv.visibility = View.GONE
                    holder.binding.iconTv.visibility = View.GONE
                    val progress = item.downloadProgress.toInt()
                    val temp = (progress).toString() + "%"
                    holder.binding.progressTv.text = temp
                    holder.binding.progressBar.progress = progress
                }
                else {
                    holder.binding.progressContainerRl.visibility = View.GONE
                    holder.binding.imageTv.visibility = View.VISIBLE
                    holder.binding.iconTv.visibility = View.VISIBLE
                }
                val context = holder.context
                val resources = context?.resources
                // If the holder has no context, onImage becomes null.
                item.onImage = if (context != null && resources != null) {
                    when {
                        // Error takes priority. If the user paused, the glyph is pause. Otherwise
                        // it is warning when the network is available, blank when the download is
                        // in progress, and the clock when neither holds.
                        item.isDownloadError -> {
                            downloadIcon = if (!item.isUserPaused) {
                                if (videoFeaturesView?.isNetworkAvailableToDownloads() == true) {
                                    R.string.fa_warning
                                } else if (item.isDownloadInProgress) {
                                    R.string.empty
                                } else {
                                    R.string.fa_clock_o
                                }
                            } else {
                                R.string.fa_pause
                            }
                        }
                        item.isDownloadFinished -> {
                            downloadIcon = R.string.fa_check
                        }
                        item.isDownloading -> {
                            downloadIcon = R.string.empty
                        }
                        item.isDownloadPending -> {
                            downloadIcon = R.string.fa_clock_o
                        }
                        // Pause is shown for a user pause or when the network is known to be
                        // available; otherwise the glyph is blank if in progress, or the clock.
                        item.isDownloadPaused -> {
                            downloadIcon = if (!item.isUserPaused && videoFeaturesView?.isNetworkAvailableToDownloads() != true) {
                                if (item.isDownloadInProgress) {
                                    R.string.empty
                                } else {
                                    R.string.fa_clock_o
                                }
                            } else {
                                R.string.fa_pause
                            }
                        }
                    }

                    resources.getString(downloadIcon)
                } else {
                    null
                }
            } else if (item != null) {
                val context = holder.context
                val resources = context?.resources
                item.onImage = if (context != null && resources != null) {
                    resources.getString(R.string.fa_download)
                } else {
                    null
                }
            }

            // This runs after both branches, so offImage ends equal to onImage and setIcon shows
            // the same glyph whatever isUseOnImage holds.
            item?.offImage = item?.onImage
        }
        else {
            // Resets the views for non-download rows, because a recycled holder may still show a
            // download's progress.
            holder.binding.progressContainerRl.visibility = View.GONE
            holder.binding.imageTv.visibility = View.VISIBLE
            holder.binding.iconTv.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return playlistContent.size
    }

    /**
     * Only the first button whose action matches, ignoring case, is updated and redrawn. A null
     * action matches a button whose action is null.
     */
    fun setUseOnImage(action: String?, useOnImage: Boolean) {
        for (button in playlistContent) {
            if (button?.action.equals(action, ignoreCase = true)) {
                button?.isUseOnImage = useOnImage
                notifyItemChanged(playlistContent.indexOf(button))
                break
            }
        }
    }

    /**
     * Has an effect only when playlistContent is a MutableList. The loop walks a copy so that
     * removing from the real list does not disturb iteration. Every buy, rent and subscribe button
     * is removed.
     */
    private fun hidePaymentOptions() {
        (playlistContent as? MutableList<IconButton?>)?.apply {
            val temp = ArrayList(this)
            for (button in temp) {
                if (button?.action.equals("buy", true)
                        || button?.action.equals("rent", true)
                        || button?.action.equals("subscribe", true)) {
                    remove(button)
                }
            }

        }

        notifyDataSetChanged()
    }

    /**
     * Unlike hidePaymentOptions, this stops after the first "play" button it finds.
     */
    private fun hidePlayButton() {
        (playlistContent as? MutableList<IconButton?>)?.apply {
            val temp = ArrayList(this)
            for (button in temp) {
                if (button?.action.equals("play", true)) {
                    remove(button)
                    break
                }
            }
        }

        notifyDataSetChanged()
    }

    inner class ViewHolder(val binding: FabButtonLayoutBinding) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<IconButton>(binding.root) {
        init {
            binding.root.setOnClickListener {
                // The position is -1 when the holder is not bound to a row, so the range check
                // drops such clicks. The item is cast to ConditionalButtonImpl for the listener.
                val position = adapterPosition
                if (position in playlistContent.indices) {
                    listener.onConditionalButtonClicked(playlistContent[position] as ConditionalButtonImpl)
                }
            }
        }
        fun bind(button: IconButton?) {
            binding.button = button
        }
    }

    companion object {
        /**
         * The layout's "setIcon" attribute calls this with the bound button. It picks onImage or
         * offImage by the isUseOnImage flag and parses the string through HtmlUtils.
         */
        @BindingAdapter("setIcon")
        @JvmStatic
        fun setIcon(iconTextView: TextView, button: ConditionalButtonImpl) {
            val html: String = if (button.isUseOnImage) {
                button.onImage
            } else {
                button.offImage
            }
            iconTextView.text = HtmlUtils.loadHtml(html)
        }
    }

}
