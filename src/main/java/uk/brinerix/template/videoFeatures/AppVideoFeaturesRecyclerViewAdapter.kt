/*
 * Supplies an abstract list adapter that joins the library's video features adapter with the app's
 * download-status behaviour. Its ViewHolder keeps each download property in one of two places.
 * When a data binding for the download status layout is attached, reads and writes go to that
 * binding. Otherwise the value stays in the property's own field and the holder updates its views
 * itself. Values written before the binding is set are not copied into it, so the binding should
 * be assigned first.
 */
package uk.brinerix.template.videoFeatures

import android.view.View
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.multiplayerview.videoFeaturesViews.adapters.VideoFeaturesRecyclerViewAdapter
import uk.brinerix.template.databinding.LayoutListItemDownloadStatusBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs

/**
 * Adds no members of its own; the type parameters tie item data U, playlist T and holder S
 * together so that the base adapter and the app interface agree on them.
 */
abstract class AppVideoFeaturesRecyclerViewAdapter
<U : PlaylistItemData, T : PlaylistData<U>, S : AppVideoFeaturesRecyclerViewAdapter.ViewHolder<U>>
    (
    playlistData: T,
    videoFeaturesView: VideoFeaturesView?,
    useCachedDataOnLoading: Boolean
) : VideoFeaturesRecyclerViewAdapter<U, T, S>(playlistData, videoFeaturesView, useCachedDataOnLoading),
    AppVideoFeaturesAdapter<U, T, S>{

    abstract class ViewHolder<U: PlaylistItemData>(itemView: View): VideoFeaturesRecyclerViewAdapter.ViewHolder<U>(itemView), AppVideoFeaturesAdapter.ViewHolder<U>{

        //Download layout UI
        override var layoutListItemDownloadStatusBinding : LayoutListItemDownloadStatusBinding? = null

        /**
         * The getter prefers the binding's value and falls back to the field, so a binding whose
         * handler is null still returns an older field value.
         */
        override var downloadLayoutStatusConfig : AppVideoFeaturesAdapter.DownloadLayoutStatusConfig? = null
            get() = layoutListItemDownloadStatusBinding?.downloadLayoutStatusHandler?: field
            set(value) {
                // With a binding present, only the binding variable is set; the field write and
                // the manual update are skipped.
                layoutListItemDownloadStatusBinding?.let{
                    it.downloadLayoutStatusHandler = value
                }?: kotlin.run{
                    field = value
                    // Called after the field is written, so any read of this property during the
                    // update sees the new value.
                    updateDownloadStatusLayout()
                }
            }

        override var downloadClickListener: View.OnClickListener? = null
            get() = layoutListItemDownloadStatusBinding?.onClickListener?: field
            set(value) {
                layoutListItemDownloadStatusBinding?.let{
                    it.onClickListener = value
                }?: kotlin.run{
                    // The safe call leaves the view untouched when there is no layout, but the
                    // field still records the listener.
                    downloadStatusLayout?.setOnClickListener(value)
                    field = value
                }
            }

        override var videoParams : VideoParams? = null
            get() = layoutListItemDownloadStatusBinding?.videoParams?: field
            set(value) {
                layoutListItemDownloadStatusBinding?.let{
                    it.videoParams = value
                }?: kotlin.run{
                    field = value
                    updateDownloadStatusLayout()
                }
            }

        override var downloadsAccessibilityIDs: DownloadsAccessibilityIDs? = null
            get() = layoutListItemDownloadStatusBinding?.accessibilityIDs?: field
            set(value) {
                layoutListItemDownloadStatusBinding?.let{
                    it.accessibilityIDs = value
                }?: kotlin.run{
                    // Clearing the IDs with null also clears both content descriptions.
                    downloadStatusIcon?.contentDescription = value?.statusIcon
                    downloadProgressbar?.contentDescription = value?.progressBar
                    field = value
                }
            }

        //Downloads layout used video features view
        override var downloadsLayoutVideoFeaturesView : VideoFeaturesView? = null
            get() = layoutListItemDownloadStatusBinding?.videoFeaturesView?: field
            set(value) {
                layoutListItemDownloadStatusBinding?.let{
                    it.videoFeaturesView = value
                }?: kotlin.run{
                    field = value
                    updateDownloadStatusLayout()
                }
            }
        /**
         * Left empty, so removing an item changes nothing in this holder unless a subclass
         * overrides it.
         */
        override fun onRemoveItem(playlistItemData: U) {
        }

        override fun onLoadingItemsChanged(
            hasFinishedLoadingItem: Boolean,
            hasFinishedLoadingItems: Boolean,
            isUpdatingPlaylistItemDataState: Boolean
        ) {
            // Both supertypes declare this method, so Kotlin requires an override. Only the app
            // interface's version runs here, not the base list holder's.
            super<AppVideoFeaturesAdapter.ViewHolder>.onLoadingItemsChanged(
                hasFinishedLoadingItem,
                hasFinishedLoadingItems,
                isUpdatingPlaylistItemDataState
            )
        }

    }

}
