/*
 * Adds a download-status layer to the library's pager adapter through an abstract ViewHolder whose
 * download properties live in one of two places. When a LayoutListItemDownloadStatusBinding is
 * attached, setters write into the binding and getters read from it. Without one, values go into
 * the holder's own fields and the status views are updated directly. Getters fall back to the
 * field whenever the binding is absent or its value is null, so a value stored before a binding
 * was attached can still be read. Loading changes are forwarded to
 * AppVideoFeaturesAdapter.ViewHolder.
 */
package uk.brinerix.template.videoFeatures

import android.view.View
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.multiplayerview.videoFeaturesViews.adapters.VideoFeaturesPagerAdapter
import uk.brinerix.template.databinding.LayoutListItemDownloadStatusBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs

/**
 * The constructor takes the view before the playlist and passes them to the base in the opposite
 * order, along with the cached-data flag.
 */
abstract class AppVideoFeaturesPagerAdapter<U : PlaylistItemData, T : PlaylistData<U>, S : AppVideoFeaturesPagerAdapter.ViewHolder<U>>(
    videoFeaturesView: VideoFeaturesView,
    playlistData: T, useCachedDataOnLoading: Boolean
) : VideoFeaturesPagerAdapter<U, T, S>(
    playlistData, videoFeaturesView, useCachedDataOnLoading
), AppVideoFeaturesAdapter<U, T, S> {
    abstract class ViewHolder<U : PlaylistItemData>(itemView: View) :
        VideoFeaturesPagerAdapter.ViewHolder<U>(itemView), AppVideoFeaturesAdapter.ViewHolder<U> {
        override var downloadLayoutStatusConfig: AppVideoFeaturesAdapter.DownloadLayoutStatusConfig? = null
            get() = layoutListItemDownloadStatusBinding?.downloadLayoutStatusHandler ?: field
            set(downloadLayoutStatusConfig) {
                // With a binding, the value goes only to the binding and the field keeps its old
                // content; otherwise the field is set and updateDownloadStatusLayout redraws from
                // it.
                if (layoutListItemDownloadStatusBinding != null) {
                    layoutListItemDownloadStatusBinding?.setDownloadLayoutStatusHandler(
                        downloadLayoutStatusConfig
                    )
                } else {
                    field = downloadLayoutStatusConfig
                    updateDownloadStatusLayout()
                }
            }

        override var downloadsLayoutVideoFeaturesView: VideoFeaturesView? = null
            get() = layoutListItemDownloadStatusBinding?.videoFeaturesView ?: field
            set(videoFeaturesView) {
                // Unlike the other properties, this setter writes the field even when a binding
                // exists, so the getter returns the binding's view if set and this field
                // otherwise.
                field = videoFeaturesView
                updateDownloadStatusLayout()
            }

        override var videoParams: VideoParams? = null
            get() = layoutListItemDownloadStatusBinding?.videoParams ?: field
            set(videoParams) {
                if(layoutListItemDownloadStatusBinding != null) {
                    layoutListItemDownloadStatusBinding?.videoParams = videoParams
                }
                else {
                    field = videoParams
                    updateDownloadStatusLayout()
                }
            }
        override var downloadsAccessibilityIDs: DownloadsAccessibilityIDs? = null
            get() = layoutListItemDownloadStatusBinding?.accessibilityIDs ?: field
            set(effectiveAccessibilityIDs) {
                if(layoutListItemDownloadStatusBinding != null) {
                    layoutListItemDownloadStatusBinding?.accessibilityIDs = effectiveAccessibilityIDs
                }
                else {
                    // Without a binding, the status icon and progress bar get their content
                    // descriptions directly; a null IDs object sets both descriptions to null.
                    downloadStatusIcon?.setContentDescription(effectiveAccessibilityIDs?.statusIcon)

                    downloadProgressbar?.setContentDescription(effectiveAccessibilityIDs?.progressBar)

                    field = effectiveAccessibilityIDs
                }
            }

        override var downloadClickListener: View.OnClickListener? = null
            get() = layoutListItemDownloadStatusBinding?.onClickListener ?: field
            set(effectiveAccessibilityIDs) {
                if(layoutListItemDownloadStatusBinding != null) {
                    layoutListItemDownloadStatusBinding?.onClickListener = effectiveAccessibilityIDs
                }
                else {
                    // The listener is attached to the whole status layout, so a tap anywhere in it
                    // triggers the download click.
                    downloadStatusLayout?.setOnClickListener(effectiveAccessibilityIDs)

                    field = effectiveAccessibilityIDs
                }
            }

        /**
         * Assign this before the other properties: setters called while it is null store into
         * fields that the binding never sees.
         */
        override var layoutListItemDownloadStatusBinding: LayoutListItemDownloadStatusBinding? = null

        override fun onLoadingItemsChanged(
            hasFinishedLoadingItem: Boolean,
            hasFinishedLoadingItems: Boolean,
            isUpdatingPlaylistItemDataState: Boolean
        ) {
            super<AppVideoFeaturesAdapter.ViewHolder>.onLoadingItemsChanged(
                hasFinishedLoadingItem,
                hasFinishedLoadingItems,
                isUpdatingPlaylistItemDataState
            )
        }

        override fun onRemoveItem(playlistItemData: U) {}
    }
}
