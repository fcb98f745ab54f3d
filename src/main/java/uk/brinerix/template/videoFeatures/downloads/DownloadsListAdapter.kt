/*
 * Shows downloaded videos in a RecyclerView and picks one of four row layouts for each item from
 * two facts: whether the item is itself a PlaylistData, and which collection level the adapter was
 * built for. The companion's binding adapters fill each layout's views from the bound item and the
 * AppVideoFeaturesView. onCreateViewHolder builds and sets up a holder. Both onBindViewHolder and
 * onPlaylistItemDataStateChanged then call the holder's onBind, which sets the binding variables
 * that trigger those binding adapters. Group rows hold a nested list of episodes that shares this
 * adapter's RecycledViewPool and reports removals and loading back to viewItemStateObserver. A
 * delete goes through onDownloadItemDelete, which unregisters the holder, removes the item and
 * notifies the removal, in that order.
 */
package uk.brinerix.template.videoFeatures.downloads

import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.adapters.VideoFeaturesAdapter.ItemStateObserver
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.LayoutListItemDownloadStatusBinding
import uk.brinerix.template.databinding.ListItemDownloadsGroupItemAssetBinding
import uk.brinerix.template.databinding.ListItemDownloadsSingleItemAssetBinding
import uk.brinerix.template.databinding.ListItemDownloadsSingleItemCollectionBinding
import uk.brinerix.template.extensions.contentsData
import uk.brinerix.template.extensions.offlineBookmarkPercentage
import uk.brinerix.template.extensions.season
import uk.brinerix.template.extensions.series
import uk.brinerix.template.extensions.isMovie
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesRecyclerViewAdapter
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView
import uk.brinerix.template.widgets.utils.DimensionUtils

/**
 * The base adapter gets the result of createPlaylistData, built from the given playlist's id and
 * item list, not the playlist argument itself. itemHeight and itemWidth size every row in
 * setupViewHolder, and onItemClicked receives each row click together with the action it stands
 * for.
 */
class DownloadsListAdapter(
  playlist: PlaylistData<PlaylistItemData>,
  private val appVideoFeaturesView: AppVideoFeaturesView,
  private val collectionViewType: DownloadsCollectionViewType,
  private val itemHeight: Int,
  private val itemWidth: Int,
  val viewItemStateObserver: ItemStateObserver<PlaylistItemData>,
  val onItemClicked: (View, ItemClickAction, PlaylistItemData?) -> Unit
) : AppVideoFeaturesRecyclerViewAdapter<PlaylistItemData, PlaylistData<PlaylistItemData>, DownloadsListAdapter.BaseViewHolder>(
  PlaylistData.createPlaylistData(playlist.playlistItemId, playlist.playlistItemDataList), appVideoFeaturesView, true
) {
  init {
    // Item state changes reach the caller through this observer. GroupItemAssetViewHolder also
    // forwards removals and loading changes to it directly.
    addItemStateObserver(viewItemStateObserver)
  }

  companion object {
    @JvmStatic
    @BindingAdapter("setSingleItemAssetThumbnail", "setAppVideoFeaturesView")
    fun setSingleItemAssetThumbnail(imageView: ImageView, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val context = imageView.context

      // The drawable is set only when the bitmap callback runs. If the item, its video data or its
      // image is null, nothing is loaded and the ImageView keeps whatever drawable it already had.
      playlistItemData?.videoData?.landscapeImage?.loadBitmap(true) { imageView.setImageDrawable(BitmapDrawable(context.resources, it)) }
    }

    @JvmStatic
    @BindingAdapter("setSingleItemAssetTitle", "setAppVideoFeaturesView")
    fun setSingleItemAssetTitle(textView: TextView, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      // Null data sets the text to null, which leaves the TextView empty.
      textView.text = playlistItemData?.contentsData?.name
    }

    @JvmStatic
    @BindingAdapter("setSingleItemAssetBookmarkProgress", "setAppVideoFeaturesView")
    fun setSingleItemAssetBookmarkProgress(progressBar: ProgressBar, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val percentage = playlistItemData?.offlineBookmarkPercentage ?: -1f
      val isDownloadFinished = playlistItemData?.isDownloadFinished ?: false

      // A negative percentage, including the -1 used for null data, means no bookmark. The bar's
      // progress is then reset to 0.
      if (percentage >= 0) {
        progressBar.progress = percentage.roundToInt()
      } else {
        progressBar.progress = 0
      }
      // The bar shows only outside selection mode, for finished downloads whose rounded progress
      // is above zero. A bookmark at 0.4% rounds to 0, so its bar is hidden.
      progressBar.visibility = if (playlistItemData != null && !playlistItemData.isSelectable && isDownloadFinished && progressBar.progress > 0) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setSingleItemAssetPlayIcon", "setAppVideoFeaturesView")
    fun setSingleItemAssetPlayIcon(imageView: ImageView, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val isDownloadFinished = playlistItemData?.isDownloadFinished ?: false
      val isDownloadExpired = playlistItemData?.isDownloadExpired(appVideoFeaturesView) ?: false

      // The play icon needs a finished, unexpired download and is hidden in selection mode. Null
      // data counts as not finished, so the icon is hidden.
      imageView.visibility = if (playlistItemData != null && !playlistItemData.isSelectable && isDownloadFinished && !isDownloadExpired) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setSingleItemAssetInfo", "setAppVideoFeaturesView")
    fun setSingleItemAssetInfo(textView: TextView, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      // Strings read from resources are passed through the presenter's loadString before they are
      // shown.
      val instance = BasePresenter.getInstance()
      val context = appVideoFeaturesView?.viewContext

      playlistItemData?.let { data ->
        val duration = TimeUnit.MILLISECONDS.toMinutes(data.videoDuration.toLong())
        val size = Formatter.formatShortFileSize(textView.context, data.videoSize)

        // Text is set only when both values are positive. A 59,999 ms video is 0 whole minutes, so
        // the TextView is cleared.
        if (duration > 0 && data.videoSize > 0) {
          val durationText = "$duration ${instance.loadString(context?.getString(R.string.duration_minutes_short_3))}"
          // With 42 minutes and a size that formats as 1.2 GB, the text is 42, the short minutes
          // label, a pipe separator, then 1.2 GB. Null data leaves the text unchanged.
          textView.text = "$durationText" + "${if (durationText.isNotEmpty()) " | " else ""}$size"
        } else {
          textView.text = ""
        }
      }
    }

    @JvmStatic
    @BindingAdapter("setSingleItemAssetExpiration", "setAppVideoFeaturesView")
    fun setSingleItemAssetExpiration(textView: TextView, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val context = appVideoFeaturesView?.viewContext
      val instance = BasePresenter.getInstance()

      // If the context, the view or the data is null, the text is not touched.
      if (context != null && appVideoFeaturesView != null && playlistItemData != null) {
        // The first matching branch wins. An unfinished download while the network is unavailable
        // shows the waiting text even if it is also errored, downloading or paused. Error comes
        // before downloading, pending and paused.
        textView.text =
          when {
            !playlistItemData.isDownloadFinished && !appVideoFeaturesView.isNetworkAvailableToDownloads() -> {
              val text = instance.loadString(context.getString(R.string.download_waiting_network))
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_34)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            playlistItemData.isDownloadError -> {
              val text = instance.loadString(context.getString(R.string.download_list_item_generic_error))
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_25)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            playlistItemData.isDownloading -> {
              // The {{PROGRESS}} placeholder gets the rounded progress, so 37.6 becomes 38.
              val text = instance.loadString(context.getString(R.string.download_downloading_percentage)).replace("{{PROGRESS}}", playlistItemData.downloadProgress.roundToInt().toString())
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_34)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            playlistItemData.isDownloadPending -> {
              val text = instance.loadString(context.getString(R.string.download_queued))
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_34)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            playlistItemData.isDownloadPaused -> {
              val text = instance.loadString(context.getString(R.string.download_paused_percentage)).replace("{{PROGRESS}}", playlistItemData.downloadProgress.roundToInt().toString())
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_34)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            playlistItemData.isDownloadFinished && !playlistItemData.isDownloadExpired(appVideoFeaturesView) -> {
              // toDays truncates, so 1.9 days left shows 1. Anything under 24 hours gives 0, which
              // picks the less-than-a-day text.
              val days = TimeUnit.MILLISECONDS.toDays(playlistItemData.timeLeftToDownloadExpireMilliseconds(appVideoFeaturesView))
              val text = if (days > 0) {
                instance.loadString(context.getString(R.string.download_expires_in)).replace("{{DAYS}}", days.toString())
              } else {
                instance.loadString(context.getString(R.string.download_expires_in_less_day))
              }
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_34)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            // Finished and expired downloads use the same colour as the error branch. Items that
            // match no branch get an empty string.
            playlistItemData.isDownloadFinished && playlistItemData.isDownloadExpired(appVideoFeaturesView) -> {
              val text = instance.loadString(context.getString(R.string.download_expired))
              SpannableString(text).apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_no_25)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            else -> ""
          }
      }
    }

    @JvmStatic
    @BindingAdapter("setSingleItemAssetFocusedState", "setAppVideoFeaturesView")
    fun setSingleItemAssetFocusedState(view: View, playlistItemData: PlaylistItemData?, appVideoFeaturesView: AppVideoFeaturesView?) {
      // A focused item is highlighted for 5 seconds. The posted runnable then clears the item's
      // flag and deselects the view it captured, so a later bind does not highlight the item
      // again.
      if (playlistItemData != null && playlistItemData.isFocused) {
        view.isSelected = true
        Handler().postDelayed({ playlistItemData.isFocused = false; view.isSelected = false }, 5000)
      } else {
        view.isSelected = false
      }
    }

    @JvmStatic
    @BindingAdapter("setSingleItemCollectionThumbnail", "setAppVideoFeaturesView")
    fun setSingleItemCollectionThumbnail(imageView: ImageView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val context = imageView.context

      // The thumbnail comes from the collection's series video data. As with single assets, a
      // missing link leaves the old drawable in place.
      playlistItemData?.series?.videoData?.landscapeImage?.loadBitmap(true) { imageView.setImageDrawable(BitmapDrawable(context.resources, it)) }
    }

    @JvmStatic
    @BindingAdapter("setSingleItemCollectionTitle", "setAppVideoFeaturesView")
    fun setSingleItemCollectionTitle(textView: TextView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?) {
      textView.text = playlistItemData?.series?.name ?: ""
    }

    @JvmStatic
    @BindingAdapter("setSingleItemCollectionInfo", "setAppVideoFeaturesView")
    fun setSingleItemCollectionInfo(textView: TextView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val context = appVideoFeaturesView?.viewContext
      val instance = BasePresenter.getInstance()
      // The episodes label is loaded once, even when the data is null and no text is set.
      val contentName = instance.loadString(context?.getString(R.string.asset_type_episodes))

      // The text is the item count, the label and, only when videoSize is zero or more, a pipe and
      // the formatted size.
      playlistItemData?.let { data ->
        textView.text =
          "${data.size} $contentName ${if (data.videoSize >= 0) " | ${Formatter.formatShortFileSize(textView.context, data.videoSize)}" else ""}"
      }
    }

    @JvmStatic
    @BindingAdapter("setSingleItemCollectionDownloadStatus", "setAppVideoFeaturesView")
    fun setSingleItemCollectionDownloadStatus(textView: TextView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?) {
      appVideoFeaturesView?.let {
        playlistItemData?.let { data ->
          val invalidDownloads = data.filterByDownloadStatus(true, true, true)
          val totalDownloads = data.playlistItemDataList
          val hasInvalidDownloads = invalidDownloads.any()

          textView.text = if (hasInvalidDownloads) {
            BasePresenter.getInstance().loadString(textView.context.getString(R.string.download_downloading_episodes))
              .replace("{{ASSETS_DOWNLOADED}}", "${(totalDownloads.size - invalidDownloads.size)}")
              .replace("{{TOTAL_DOWNLOADS}}", "${totalDownloads.size}")
          } else ""
          // The status line shows only while at least one item is returned by the filter.
          // Otherwise it is emptied and hidden.
          textView.visibility = if (hasInvalidDownloads) View.VISIBLE else View.GONE
        }

      }
    }

    @JvmStatic
    @BindingAdapter("setGroupItemAssetTitle", "setAppVideoFeaturesView")
    fun setGroupItemAssetTitle(textView: TextView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?) {
      // Group rows are titled by season name, or an empty string when there is no season.
      textView.text = playlistItemData?.season?.name ?: ""
    }

    @JvmStatic
    @BindingAdapter("setGroupItemAssetList", "setAppVideoFeaturesView", "setItemStateObserver", "setItemHeight", "setViewPool")
    fun setGroupItemAssetList(recyclerView: RecyclerView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?,
                              itemStateObserver: ItemStateObserver<PlaylistItemData>, itemHeight: Int, viewPool: RecyclerView.RecycledViewPool) {
      // The nested list is configured only for a playlist with a season. When either is null, its
      // adapter and visibility stay as they were.
      playlistItemData?.let { itemData ->
        itemData.season?.let {
          if (itemData.size > 0) {
            // The nested list gets its own downloads adapter at the episode level, wrap-content
            // width and the height computed in GroupItemAssetViewHolder.onBind. The group holder
            // is passed as its item state observer.
            appVideoFeaturesView?.setDownloadsAdapter(
              recyclerView, itemData, DownloadsCollectionViewType.ALL_EPISODES_FROM_SEASON,
              RecyclerView.LayoutParams.WRAP_CONTENT, itemHeight, View.GONE, View.GONE,
              0, itemStateObserver
            )
            // viewPool is the outer adapter's single pool, so episode rows can be recycled between
            // the nested lists of different seasons.
            recyclerView.setRecycledViewPool(viewPool)
          }

          // An empty season hides the list, and setGroupItemNoContentLabel shows its label
          // instead.
          recyclerView.visibility = if (itemData.size > 0) View.VISIBLE else View.GONE
        }
      }
    }

    @JvmStatic
    @BindingAdapter("setGroupItemNoContentLabel", "setAppVideoFeaturesView")
    fun setGroupItemNoContentLabel(textView: TextView, playlistItemData: PlaylistData<PlaylistItemData>?, appVideoFeaturesView: AppVideoFeaturesView?) {
      val context = appVideoFeaturesView?.viewContext

      textView.text = BasePresenter.getInstance().loadString(context?.getString(R.string.no_content_key))
      // A null playlist counts as size -1, so the label shows whenever there is no data or zero
      // items.
      textView.visibility = if ((playlistItemData?.size ?: -1) > 0) View.GONE else View.VISIBLE
    }

    /**
     * The row gets fresh RelativeLayout.LayoutParams with the movie or episode dimensions from
     * resources. Any rules or margins set before are replaced with them.
     */
    @BindingAdapter("setDownloadsListItemSize")
    fun setDownloadsListItemSize(relativeLayout: RelativeLayout, playlistItemData: PlaylistItemData) {
      if (playlistItemData.isMovie) {
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(
          relativeLayout.context.resources.getDimensionPixelSize(R.dimen.related_downloads_width_movies), relativeLayout.context.resources.getDimensionPixelSize(R.dimen.related_downloads_height_movies)
        )
      } else {
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(
          relativeLayout.context.resources.getDimensionPixelSize(R.dimen.related_downloads_width_episodes), relativeLayout.context.resources.getDimensionPixelSize(R.dimen.related_downloads_height_episodes)
        )
      }
    }
  }

  /**
   * Created on first use, with one pool per adapter. It is handed to every nested group list
   * through the binding in GroupItemAssetViewHolder.onBind.
   */
  private val viewPool: RecyclerView.RecycledViewPool by lazy {
    RecyclerView.RecycledViewPool()
  }

  private val downloadsAccessibilityIDs: DownloadsAccessibilityIDs? by lazy {
    // videoFeaturesView comes from the base adapter and may be null. That null is passed straight
    // to createAccessibilityIDs.
    DownloadsAccessibilityIDs.createAccessibilityIDs(videoFeaturesView?.viewContext)
  }

  override val isLoadingDataItems: Boolean
    get() {
      // Nested group lists still loading keep this adapter in the loading state
      itemStateObservers.filterIsInstance<GroupItemAssetViewHolder>().forEach {
        // The first nested adapter still loading returns true at once. If none is, the base
        // adapter's own state decides.
        if ((it.downloadsGroupList.adapter as? DownloadsListAdapter)?.isLoadingDataItems == true) {
          return true
        }
      }

      return super.isLoadingDataItems
    }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
    val baseViewHolder =
      when (DownloadsItemViewType.valueOf(viewType)) {
        DownloadsItemViewType.SINGLE_ITEM_ASSET -> SingleItemAssetViewHolder(ListItemDownloadsSingleItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false), downloadsAccessibilityIDs)
        DownloadsItemViewType.SINGLE_ITEM_COLLECTION -> SingleItemCollectionViewHolder(ListItemDownloadsSingleItemCollectionBinding.inflate(LayoutInflater.from(parent.context), parent, false), downloadsAccessibilityIDs)
        DownloadsItemViewType.GROUP_ITEM_ASSET -> GroupItemAssetViewHolder(ListItemDownloadsGroupItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false), downloadsAccessibilityIDs)
        DownloadsItemViewType.GROUP_ITEM_COLLECTION -> GroupItemAssetViewHolder(ListItemDownloadsGroupItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false), downloadsAccessibilityIDs)
      }

    // The created holder is handed to the base's three-argument onCreateViewHolder, which returns
    // the holder used by the RecyclerView.
    return super.onCreateViewHolder(parent, viewType, baseViewHolder)
  }

  override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    super.onBindViewHolder(holder, position)

    // onBind runs after the base bind, with the item at this position in playlistContent.
    holder.onBind(playlistContent[position])
  }

  override fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: BaseViewHolder, playlistItemData: PlaylistItemData) {
    super.onPlaylistItemDataStateChanged(videoFeaturesView, holder, playlistItemData)

    // A state change rebinds the holder with the updated item rather than the one held in
    // playlistContent.
    holder.onBind(playlistItemData)
  }

  override fun getItemViewType(position: Int): Int {
    // A playlist entry's view type depends on the level: a series at the top level is
    // SINGLE_ITEM_COLLECTION (1), and a season inside a series is GROUP_ITEM_COLLECTION (3). A
    // plain item is always SINGLE_ITEM_ASSET (0).
    return if (playlistContent[position] is PlaylistData<*>) {
      when (collectionViewType) {
        DownloadsCollectionViewType.ALL_MOVIES_AND_SERIES -> DownloadsItemViewType.SINGLE_ITEM_COLLECTION
        DownloadsCollectionViewType.ALL_SEASONS_FROM_SERIES -> DownloadsItemViewType.GROUP_ITEM_COLLECTION
        DownloadsCollectionViewType.ALL_EPISODES_FROM_SEASON -> DownloadsItemViewType.GROUP_ITEM_ASSET
      }
    } else {
      when (collectionViewType) {
        DownloadsCollectionViewType.ALL_MOVIES_AND_SERIES -> DownloadsItemViewType.SINGLE_ITEM_ASSET
        DownloadsCollectionViewType.ALL_SEASONS_FROM_SERIES -> DownloadsItemViewType.SINGLE_ITEM_ASSET
        DownloadsCollectionViewType.ALL_EPISODES_FROM_SEASON -> DownloadsItemViewType.SINGLE_ITEM_ASSET
      }
    }.value
  }

  override fun notifyVideoChanged(playlistItemData: PlaylistItemData?) {
    // The change is forwarded only when containsPlaylistItem finds the item. Its second argument
    // is true only for the top-level ALL_MOVIES_AND_SERIES adapter.
    if (playlistData.containsPlaylistItem(playlistItemData, collectionViewType == DownloadsCollectionViewType.ALL_MOVIES_AND_SERIES)) {
      super.notifyVideoChanged(playlistItemData)
    }
  }

  override fun onDownloadItemRenewLicense(viewHolder: BaseViewHolder) {
    // The status layout is refreshed first, so it reflects isWaitingToRenewLicense as set by
    // renewLicense before the base handler runs.
    viewHolder.updateDownloadStatusLayout()

    super.onDownloadItemRenewLicense(viewHolder)
  }

  override fun onDownloadItemDelete(viewHolder: BaseViewHolder) {
    // The holder is unregistered first so it gets no further state callbacks. Then the item is
    // removed from the data, and only then is the removal at the holder's position announced.
    removeItemStateObserver(viewHolder)
    removePlaylistItem(viewHolder.itemData)
    notifyItemRemoved(viewHolder.adapterPosition)

    super.onDownloadItemDelete(viewHolder)
  }

  fun changeSelectableModeClickState(selectableMode: Boolean) {
    // Entering selection mode passes null as the selected state, and leaving it passes false. Each
    // changed item is pushed through updatePlaylistItem, and then every row is rebound, since
    // every row's mode changes.
    playlistData.changeAllItemsSelectedState(selectableMode, if (selectableMode) null else false) { updatePlaylistItem(it) }
    notifyDataSetChanged()
  }

  /**
   * Shared base of the three row holders. It sizes the row, wires the download status layout and
   * matches rename, renew and delete requests by item id.
   */
  abstract inner class BaseViewHolder(binding: ViewDataBinding) : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<PlaylistItemData>(binding.root) {
    fun setupViewHolder(binding: LayoutListItemDownloadStatusBinding?, downloadsAccessibilityIDs: DownloadsAccessibilityIDs?) {
      // Rows without layout params keep their size, because the safe calls skip the assignment.
      itemView.layoutParams?.height = itemHeight
      itemView.layoutParams?.width = itemWidth

      // In selection mode only checkbox clicks count. They read the checkbox, update the selection
      // and report SELECT or UNSELECT. Outside selection mode any click in the layout reports
      // OPTIONS, and other clicks in selection mode are ignored.
      setupDownloadStatusLayout(
        binding, appVideoFeaturesView, AppVideoFeaturesAdapter.DownloadLayoutStatusConfig.getDownloadListLayoutStatusHandler(this), { view ->
          itemData?.let {
            if (it.isSelectable && view == downloadCheckbox) {
              val selected = downloadCheckbox?.isChecked ?: false
              selectItem(itemData, selected)
              onItemClicked(view, if (selected) ItemClickAction.SELECT else ItemClickAction.UNSELECT, itemData)
            } else if (!it.isSelectable) {
              onItemClicked(view, ItemClickAction.OPTIONS, itemData)
            }
          }
        }, downloadsAccessibilityIDs
      )
    }

    fun setThumbnailWidth(imageView: ImageView) {
      // Keeps the thumbnail at a 16:9 ratio of its measured height
      DimensionUtils.getViewDimensions(imageView) { _, height ->
        imageView.layoutParams?.width = (height * (16f / 9f)).roundToInt()
        // Assigning the layoutParams back makes the view lay out again with the new width.
        imageView.layoutParams = imageView.layoutParams
      }
    }

    override fun onRemoveItem(playlistItemData: PlaylistItemData) {
      super.onRemoveItem(playlistItemData)

      // When a collection row loses its last child, the row itself is deleted.
      if (itemData is PlaylistData<*> && (itemData as PlaylistData<*>).size == 0) {
        onDownloadItemDelete(this)
      }
    }

    open fun renewLicense(playlistItemData: PlaylistItemData?, showLoading: Boolean): Boolean {
      // A match marks the item as waiting for a license renewal, shown as loading when showLoading
      // is true. The return value tells whether this holder handled the request.
      if (itemData?.isSameItemId(playlistItemData) == true) {
        itemData?.isWaitingToRenewLicense = showLoading
        onDownloadItemRenewLicense(this)
        return true
      }

      return false
    }

    open fun deleteItem(playlistItemData: PlaylistItemData?): Boolean {
      // Only the holder whose item has the same id deletes itself and returns true.
      if (itemData?.isSameItemId(playlistItemData) == true) {
        onDownloadItemDelete(this)
        return true
      }

      return false
    }

    abstract fun onBind(playlistItemData: PlaylistItemData?)
  }

  inner class SingleItemAssetViewHolder(private val binding: ListItemDownloadsSingleItemAssetBinding, downloadsAccessibilityIDs: DownloadsAccessibilityIDs?)
    : BaseViewHolder(binding) {
    init {
      // The thumbnail width and the status layout are set once, when the holder is created, not on
      // every bind.
      setThumbnailWidth(binding.thumbnailImage)
      setupViewHolder(binding.downloadStatusLayout, downloadsAccessibilityIDs)
    }

    override fun onBind(playlistItemData: PlaylistItemData?) {
      binding.playlistItemData = playlistItemData
      binding.appVideoFeaturesView = appVideoFeaturesView
      // The listener is rebuilt on each bind. It reads itemData when clicked, so it reports the
      // item bound at that moment.
      binding.onClickListener = View.OnClickListener { onItemClicked(it, ItemClickAction.PLAY, itemData) }

      // Items that are not VideoParams pass null to the status layout.
      onBindDownloadStatusLayout(playlistItemData as? VideoParams)
    }
  }

  inner class SingleItemCollectionViewHolder(private val binding: ListItemDownloadsSingleItemCollectionBinding, downloadsAccessibilityIDs: DownloadsAccessibilityIDs?)
    : BaseViewHolder(binding) {
    init {
      setThumbnailWidth(binding.thumbnailImage)
      setupViewHolder(null, downloadsAccessibilityIDs)
      // Set once here, the listener still reports whatever item is bound when it is clicked.
      binding.onClickListener = View.OnClickListener { onItemClicked(it, ItemClickAction.SHOW_COLLECTION_ITEMS, itemData) }
    }

    override fun onBind(playlistItemData: PlaylistItemData?) {
      // Non-playlist items skip the binding variables, but the status layout is still bound.
      if (playlistItemData == null || playlistItemData is PlaylistData<*>) {
        binding.playlistItemData = playlistItemData as? PlaylistData<PlaylistItemData>
        binding.appVideoFeaturesView = appVideoFeaturesView
      }

      onBindDownloadStatusLayout(playlistItemData as? VideoParams)
    }
  }

  inner class GroupItemAssetViewHolder(private val binding: ListItemDownloadsGroupItemAssetBinding, downloadsAccessibilityIDs: DownloadsAccessibilityIDs?)
    : BaseViewHolder(binding) {
    init {
      setupViewHolder(null, downloadsAccessibilityIDs)
    }

    val downloadsGroupList: RecyclerView
      get() = binding.downloadsGroupList

    override fun onBind(playlistItemData: PlaylistItemData?) {
      if (playlistItemData == null || playlistItemData is PlaylistData<*>) {
        // Binding waits for the screen size. Setting these variables triggers the title, list and
        // no-content binding adapters for the row.
        DimensionUtils.getScreenDimensions { width, height ->
          binding.playlistItemData = playlistItemData as? PlaylistData<PlaylistItemData>
          binding.appVideoFeaturesView = appVideoFeaturesView
          // The holder itself is the observer for the nested list, so nested removals and loading
          // changes arrive at the overrides below.
          binding.itemStateObserver = this as ItemStateObserver<PlaylistItemData>
          // The height is 12% of the screen height on tablets and 9.5% elsewhere. A 1920 px screen
          // on a phone gives round(182.4) = 182.
          binding.itemHeight = (height * if (App.isTablet) { 0.12f } else { 0.095f }).roundToInt()
          binding.viewPool = viewPool
        }
      }
    }

    override fun deleteItem(playlistItemData: PlaylistItemData?): Boolean {
      // When the item is not this row, the request goes down to the nested list, and the result is
      // still false whether or not an episode was removed there.
      if (!super.deleteItem(playlistItemData)) {
        appVideoFeaturesView.deleteVideoFromRecyclerView(binding.downloadsGroupList, playlistItemData) { }

        return false
      }

      return true
    }

    override fun onRemoveItem(playlistItemData: PlaylistItemData) {
      super.onRemoveItem(playlistItemData)

      // Removals inside the nested list are passed on to the outer observer.
      viewItemStateObserver.onRemoveItem(playlistItemData)
    }

    override fun onLoadingItemsChanged(hasFinishedLoadingItem: Boolean, hasFinishedLoadingItems: Boolean, isUpdatingPlaylistItemDataState: Boolean) {
      super.onLoadingItemsChanged(hasFinishedLoadingItem, hasFinishedLoadingItems, isUpdatingPlaylistItemDataState)

      // The second flag is replaced by this adapter's own loading state. That state also covers
      // every nested group list, so the outer observer sees finished only when all of them are
      // done.
      viewItemStateObserver.onLoadingItemsChanged(hasFinishedLoadingItem, !isLoadingDataItems, isUpdatingPlaylistItemDataState)
    }
  }

  /**
   * value is the int returned by getItemViewType and decoded again in onCreateViewHolder.
   */
  enum class DownloadsItemViewType(val value: Int) {
    SINGLE_ITEM_ASSET(0),
    SINGLE_ITEM_COLLECTION(1),
    GROUP_ITEM_ASSET(2),
    GROUP_ITEM_COLLECTION(3);

    companion object {
      /**
       * Ints without a matching entry fall back to SINGLE_ITEM_ASSET instead of throwing.
       */
      fun valueOf(value: Int) = values().find { it.value == value } ?: SINGLE_ITEM_ASSET
    }
  }

  /**
   * Single asset rows report PLAY and collection rows report SHOW_COLLECTION_ITEMS. The status
   * layout callback in setupViewHolder reports OPTIONS, SELECT and UNSELECT.
   */
  enum class ItemClickAction {
    PLAY, OPTIONS, SHOW_COLLECTION_ITEMS, SELECT, UNSELECT
  }
}
