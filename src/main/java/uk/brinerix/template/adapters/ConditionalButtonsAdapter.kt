/*
 * A RecyclerView adapter that shows a details screen's row of conditional action buttons and keeps
 * download buttons' labels and icons in step with their download state. On construction the items
 * are wrapped as playlist data, then init drops entries: payment actions for entitled users,
 * otherwise the first play action when subscriptions are supported, and then any caller-listed
 * actions. Every row shares one view type, which picks one of three binding layouts and, in
 * horizontal mode, a width. Each bind and each item state change first rewrites a download
 * button's title and icons in handleDownloadState, then hands the item to the holder. Clicks go to
 * the listener with the item at the holder's current position.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.databinding.ViewDataBinding
import kotlin.jvm.JvmStatic
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.FullButtonDetailsHLayoutBinding
import uk.brinerix.template.databinding.FullButtonDetailsILayoutBinding
import uk.brinerix.template.databinding.FullButtonLayoutBinding
import uk.brinerix.template.extensions.isMovie
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetLayout.ConditionalButtonImpl
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.utils.HtmlUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter

/**
 * The item list is wrapped by PlaylistData.createPlaylistData before the base class sees it, and
 * the fields below are set only after the base constructor has run.
 */
class ConditionalButtonsAdapter(videoFeaturesView: VideoFeaturesView?, viewType: ViewType?, items: List<AssetLayout.ConditionalButtonImpl>?, actionsToRemove: List<String?>?, listener: ConditionalButtonClickListener?, isEntitled: Boolean?, isHorizontal: Boolean) : AppVideoFeaturesRecyclerViewAdapter<AssetLayout.ConditionalButtonImpl, PlaylistData<AssetLayout.ConditionalButtonImpl>, ConditionalButtonsAdapter.ViewHolder<ViewDataBinding>>(PlaylistData.Companion.createPlaylistData(items), videoFeaturesView, false) {
    /**
     * Computed once, by the first DETAILS_I holder laid out in a horizontal row, then reused by
     * later holders and reapplied in DetailsIViewHolder.bind; it stays set until a caller
     * reassigns it.
     */
    var responsiveWidth: Int? = null
    private var viewType: ViewType? = null
    private var listener: ConditionalButtonClickListener? = null
    private var isHorizontal: Boolean = false

    init {
        // The public init is also usable after construction, but each call filters the current
        // list again.
        init(viewType, actionsToRemove, listener, isEntitled, isHorizontal)
    }

    /**
     * The entitlement filter runs before actionsToRemove, and both hide methods call
     * notifyDataSetChanged themselves.
     */
    fun init(viewType: ViewType?, actionsToRemove: List<String?>?, listener: ConditionalButtonClickListener?, isEntitled: Boolean?, isHorizontal: Boolean) {
        this.viewType = viewType
        this.listener = listener
        this.isHorizontal = isHorizontal
        // A null isEntitled is handled the same as false, so the play button may be hidden rather
        // than the payment options.
        if (isEntitled == true) {
            hidePaymentOptions()
        } else {
            hidePlayButton()
        }
        if (actionsToRemove != null && !actionsToRemove.isEmpty()) {
            // If the content cannot be cast to a mutable list, the result is null and no filtering
            // happens.
            val playlistContent = playlistContent as? MutableList<ConditionalButtonImpl?>
            var filteredPlaylistContent: MutableList<ConditionalButtonImpl?>? = null
            playlistContent?.let {
                // Matching here is exact and case-sensitive, unlike the hide methods, which ignore
                // case; a null action is removed only when actionsToRemove itself holds null.
                filteredPlaylistContent = it.filter { item -> !actionsToRemove.contains(item?.action) }.toMutableList()
            }
            // The list is cleared and refilled in place, so every reader of playlistContent sees
            // the filtered items.
            playlistContent?.clear()
            filteredPlaylistContent?.let {
                playlistContent?.addAll(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<ViewDataBinding> {
        val vh: ViewHolder<ViewDataBinding>


        // The int comes from getItemViewType, so every holder in one adapter gets the same layout.
        if (viewType == ViewType.DETAILS_H.value) {
            val binding = FullButtonDetailsHLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            vh = DetailsHViewHolder(binding) as ViewHolder<ViewDataBinding>
        } else if (viewType == ViewType.DETAILS_I.value) {
            val binding = FullButtonDetailsILayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            vh = DetailsIViewHolder(binding) as ViewHolder<ViewDataBinding>
        } else {
            val binding = FullButtonLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            vh = DefaultViewHolder(binding) as ViewHolder<ViewDataBinding>
        }


        // Widths are fixed only for horizontal rows; vertical rows keep the width set by their
        // layout file.
        if (isHorizontal) {
            if (viewType == ViewType.DETAILS_H.value) {
                vh.itemView.layoutParams.width = parent.context.resources.getDimensionPixelSize(R.dimen.details_h_full_buttons_width)
            } else if (viewType == ViewType.DETAILS_I.value) {
                // A lone DETAILS_I button keeps its layout width; with two or more, the width is
                // split after the first layout pass.
                if (playlistData.size > 1) {
                    vh.itemView.viewTreeObserver
                            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    // The listener is removed first so it runs only once for this
                                    // holder.
                                    vh.itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    // At most three buttons share the row width
                                    val gap = if (playlistData.size > 3) 3 else playlistData.size
                                    // Example: an item view measured at 900 px with 5 buttons
                                    // gives gap 3; with a margin of 30 px the width is (900 - 30)
                                    // / 3 = 290. With 2 buttons it is 900 / 2 = 450.
                                    val margin = if (gap > 2) parent.context.resources.getDimensionPixelSize(R.dimen.details_i_buttons_margin) else 0
                                    // The Elvis operator keeps the first width computed, so later
                                    // holders do not shrink the buttons again based on their own
                                    // already-resized width.
                                    responsiveWidth = responsiveWidth ?: ((vh.itemView.width - margin) / gap)
                                    val params = vh.itemView.layoutParams
                                    responsiveWidth?.let {
                                        params.width = it
                                    }

                                    // Reassigning layoutParams is what makes the view lay out
                                    // again with the new width.
                                    vh.itemView.layoutParams = params
                                }
                            })
                }
            } else {
                vh.itemView.layoutParams.width = parent.context.resources.getDimensionPixelSize(R.dimen.details_g_full_buttons_width)
            }
        }

        // The base class receives the prepared holder so it can attach its own video-feature
        // handling.
        return super.onCreateViewHolder(parent, viewType, vh)
    }

    override fun getItemViewType(position: Int): Int {
        // A null viewType gives -1, which matches neither details layout and falls to the default
        // layout.
        return viewType?.value ?: -1
    }

    override fun onBindViewHolder(holder: ViewHolder<ViewDataBinding>, position: Int) {
        super.onBindViewHolder(holder, position)
        // A null entry is skipped, so a recycled holder keeps whatever it showed before.
        val button = playlistContent[position]
        button?.let {
            handleDownloadState(holder, it)
            holder.bind(button)
        }
    }

    /**
     * Called by the base adapter when an item's data state changes; the download text and icon are
     * worked out again before rebinding.
     */
    override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: ViewHolder<ViewDataBinding>, item: ConditionalButtonImpl) {
        super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, item)
        handleDownloadState(holder, item)
        holder.bind(item)
    }

    /**
     * Applies only to buttons whose action is "download" in any case. For movies it picks a label
     * and an icon from the download flags. It also sets displayDownloadProgress, which is read
     * only by DetailsIViewHolder.
     */
    private fun handleDownloadState(holder: ViewHolder<ViewDataBinding>, item: ConditionalButtonImpl) {
        if (item.action.equals("download", ignoreCase = true)) {
            if ((item as VideoParams).isMovie) {
                if (item.isDownloadFinished) {
                    item.title = item.originalTitle
                    item.offImage = App.instance.applicationContext.resources.getString(R.string.fa_play)
                } else if (item.isDownloading || item.isDownloadPaused && !item.isUserPaused && videoFeaturesView?.isNetworkAvailableToDownloads() == false && item.isDownloadInProgress) {
                    item.title = "${item.downloadProgress.toInt()}% ${item.originalTitle}"
                } else {
                    item.title = item.originalTitle
                }
                val context = holder.context
                val resources = context?.resources
                item.title = BasePresenter.getInstance().loadString(
                        if (context != null && resources != null) {
                            // The branches are checked in order, so an error flag wins over every
                            // other state. After an error that the user did not pause, the label
                            // offers a retry when the network allows downloads, and otherwise
                            // shows downloading or queued.
                            resources.getString(when {
                                item.isDownloadError -> {
                                    if (!item.isUserPaused) {
                                        if (videoFeaturesView?.isNetworkAvailableToDownloads() == true) R.string.download
                                        else if (item.isDownloadInProgress) R.string.downloading
                                        else R.string.download_queued
                                    } else R.string.download_paused
                                }
                                item.isDownloadFinished -> R.string.download_completed
                                item.isDownloading -> R.string.downloading
                                item.isDownloadPending -> R.string.download_queued
                                // A pause that the user did not ask for while downloads are not
                                // allowed on the network counts as downloading or queued, not as
                                // paused.
                                item.isDownloadPaused -> {
                                    if (!item.isUserPaused && videoFeaturesView?.isNetworkAvailableToDownloads() != true) {
                                        if (item.isDownloadInProgress) R.string.downloading
                                        else R.string.download_queued
                                    } else R.string.download_paused
                                }
                                item.isDownloadNotQueued -> R.string.download
                                else -> R.string.download
                            })
                        } else
                            null
                ).replace("{{PROGRESS}}", Math.round(item.downloadProgress).toString())
                // The icon follows the same decision order as the label, so the two always
                // describe the same state.
                item.onImage = context?.resources?.getString(when {
                    item.isDownloadError -> {
                        if (!item.isUserPaused) {
                            if (videoFeaturesView?.isNetworkAvailableToDownloads() == true) R.string.fa_warning
                            else if (item.isDownloadInProgress) R.string.empty
                            else R.string.fa_clock_o
                        } else R.string.fa_pause
                    }
                    item.isDownloadFinished -> R.string.fa_check
                    item.isDownloading -> R.string.empty
                    item.isDownloadPending -> R.string.fa_clock_o
                    item.isDownloadPaused -> {
                        if (!item.isUserPaused && videoFeaturesView?.isNetworkAvailableToDownloads() != true) {
                            if (item.isDownloadInProgress) R.string.empty
                            else R.string.fa_clock_o
                        } else R.string.fa_pause
                    }
                    item.isDownloadNotQueued -> R.string.fa_download
                    else -> R.string.fa_download
                })
            } else {
                // Download buttons on non-movie items always show the plain download icon.
                item.onImage = holder.context?.resources?.getString(R.string.fa_download)
            }

            // Both images are the same, so setIcon shows this icon whatever isUseOnImage says.
            item.offImage = item.onImage

            // The progress bar replaces the icon only when no icon text was resolved.
            holder.displayDownloadProgress = item.onImage.isNullOrEmpty()
        } else {
            // Other buttons never show the progress bar.
            holder.displayDownloadProgress = false
        }
    }

    override fun getItemCount(): Int {
        // This size also sets the width split in onCreateViewHolder.
        return playlistData.size
    }

    /**
     * Only the first button whose action matches, ignoring case, is updated and redrawn; a null
     * action matches buttons whose action is also null.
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
     * Removes every buy, rent and subscribe button, ignoring case. The loop walks a copy made by
     * toList, so removing from the real list does not break the iteration.
     */
    private fun hidePaymentOptions() {
        val playlistContent = playlistContent as? MutableList<ConditionalButtonImpl?>
        if(playlistContent != null) {
            val iterator = playlistContent.toList().iterator()
            while (iterator.hasNext()) {
                val button = iterator.next()
                if (button?.action.equals("buy", ignoreCase = true) || button?.action.equals("rent", ignoreCase = true) || button?.action.equals("subscribe", ignoreCase = true)) {
                    playlistContent.remove(button)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Does nothing unless subscriptions are supported, and it removes only the first play button.
     */
    private fun hidePlayButton() {

        if (!BasePresenter.getInstance().supportsSubscriptions()) {
            return
        }
        val playlistContent = playlistContent as? MutableList<ConditionalButtonImpl?>
        if(playlistContent != null) {
            val iterator = playlistContent.toList().iterator()
            while (iterator.hasNext()) {
                val button = iterator.next()
                if (button?.action != null && button.action.equals("play", ignoreCase = true)) {
                    playlistContent.remove(button)
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Removes only the first trailer button, and does so only when hideButton is true.
     */
    fun hideTrailerButton(hideButton: Boolean) {
        if (!hideButton) {
            return
        }
        val playlistContent = playlistContent as? MutableList<ConditionalButtonImpl?>
        if(playlistContent != null) {
            val iterator = playlistContent.toList().iterator()
            while (iterator.hasNext()) {
                val button = iterator.next()
                if (button?.action.equals("trailer", ignoreCase = true)) {
                    playlistContent.remove(button)
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Each value is also the RecyclerView view type. Only DETAILS_H and DETAILS_I have their own
     * layouts; the rest use the default layout, and in horizontal mode they take the details_g
     * width.
     */
    enum class ViewType(val value: Int) {
        DEFAULT(0),
        DETAILS_A(1),
        DETAILS_A_LIVE(2),
        DETAILS_F(3),
        DETAILS_G(4),
        DETAILS_H(5),
        DETAILS_I(6);


        companion object {
            /**
             * Compares screenType with the app's string resources, ignoring case; null or an
             * unmatched name gives DEFAULT.
             */
            @JvmStatic
            fun getViewType(screenType: String?): ViewType {
                val context = App.instance.context
                return if (screenType == null) {
                    DEFAULT
                } else if (screenType.equals(context.getString(R.string.details_page_a), ignoreCase = true)) {
                    DETAILS_A
                } else if (screenType.equals(context.getString(R.string.details_page_a_live), ignoreCase = true)) {
                    DETAILS_A_LIVE
                } else if (screenType.equals(context.getString(R.string.details_page_f), ignoreCase = true)) {
                    DETAILS_F
                } else if (screenType.equals(context.getString(R.string.details_page_g), ignoreCase = true)) {
                    DETAILS_G
                } else if (screenType.equals(context.getString(R.string.details_page_h), ignoreCase = true)) {
                    DETAILS_H
                } else if (screenType.equals(context.getString(R.string.details_page_i), ignoreCase = true)) {
                    DETAILS_I
                } else {
                    DEFAULT
                }
            }
        }
    }

    /**
     * An inner class, so the click handler can read the adapter's live playlistContent and
     * listener.
     */
    abstract inner class ViewHolder<T : ViewDataBinding>(protected var binding: T) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<AssetLayout.ConditionalButtonImpl>(binding.root) {
        var displayDownloadProgress = false

        init {
            binding.root.setOnClickListener {
                // adapterPosition can be -1 while the row is being laid out or removed, so the
                // range check guards the lookup.
                val position = adapterPosition
                if (position in playlistContent.indices) {
                    listener?.onConditionalButtonClicked(playlistContent[position])
                }
            }
        }

        /**
         * Called after handleDownloadState, so the button already carries its final title, images
         * and progress flag.
         */
        abstract fun bind(button: ConditionalButtonImpl)
    }

    /**
     * The layout file renders the button directly from the bound variable.
     */
    inner class DefaultViewHolder(binding: FullButtonLayoutBinding) : ViewHolder<FullButtonLayoutBinding>(binding) {
        override fun bind(button: ConditionalButtonImpl) {
            binding.button = button
        }
    }

    /**
     * Like the default holder, this one only binds the variable; its width was fixed in
     * onCreateViewHolder.
     */
    inner class DetailsHViewHolder(binding: FullButtonDetailsHLayoutBinding) : ViewHolder<FullButtonDetailsHLayoutBinding>(binding) {
        override fun bind(button: ConditionalButtonImpl) {
            binding.button = button
        }
    }

    inner class DetailsIViewHolder(binding: FullButtonDetailsILayoutBinding) : ViewHolder<FullButtonDetailsILayoutBinding>(binding) {
        override fun bind(button: ConditionalButtonImpl) {

            // Holders bound after the shared width is known take it here. Holders bound earlier
            // skip this step and get the width from their own layout listener.
            responsiveWidth?.let {
                val bindingParams = binding.root.layoutParams
                bindingParams.width = it
                binding.root.layoutParams = bindingParams
            }

            setIcon(binding.buttonIcon, button)
            // INVISIBLE keeps the space, so the icon and progress bar can swap without moving the
            // label.
            binding.buttonIcon.visibility = if (displayDownloadProgress) View.INVISIBLE else View.VISIBLE
            binding.downloadProgressbar.visibility = if (displayDownloadProgress) View.VISIBLE else View.INVISIBLE
            // The bar truncates progress while the label rounds it: 42.6 shows 42 on the bar and
            // 43 in the text.
            binding.downloadProgressbar.progress = button.downloadProgress.toInt()
            binding.buttonLabel.text = button.title
        }
    }

    companion object {
        /**
         * Also usable from layout XML as the "setIcon" binding attribute. The chosen image string
         * is parsed as HTML by HtmlUtils.
         */
        @JvmStatic
        @BindingAdapter("setIcon")
        fun setIcon(iconTextView: TextView, fullButton: ConditionalButtonImpl) {
            iconTextView.text = HtmlUtils.loadHtml(if (fullButton.isUseOnImage()) fullButton.onImage else fullButton.offImage)
        }
    }
}
