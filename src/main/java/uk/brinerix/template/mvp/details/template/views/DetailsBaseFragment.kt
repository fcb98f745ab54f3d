/*
 * Base class for detail-page fragments that must be hosted by a DetailsActivity. onAttach resolves
 * that activity and the DetailsViewModel scoped to it, so the activity and its fragments share one
 * view model; anything that reads detailsViewModel must therefore run after onAttach. The base
 * class keeps the shared state (asset ids, current and previous episode, responses), and
 * subclasses supply the display callbacks. Touch lifts are forwarded to the activity's rating
 * display.
 */
package uk.brinerix.template.mvp.details.template.views

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.R
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.details.DetailsPresenter
import uk.brinerix.template.mvp.details.DetailsUtils
import uk.brinerix.template.mvp.details.DetailsUtilsView
import uk.brinerix.template.mvp.details.viewmodels.DetailsViewModel
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment

/**
 * Base class for the details page fragments
 */
abstract class DetailsBaseFragment<T : ViewDataBinding> : AppVideoFeaturesFragment(),
    DetailsUtilsView, View.OnTouchListener
{

    // A subclass must also implement VideoFeaturesView; otherwise reading this property throws
    // ClassCastException.
    override val videoFeaturesView: VideoFeaturesView get() = this as VideoFeaturesView

    protected var binding: T? = null
    protected lateinit var detailsViewModel: DetailsViewModel
    protected var activity: DetailsActivity? = null
    protected val detailsActivity: DetailsActivity? get() = activity

    protected var assetId: Int = -1
    protected var userRating: Int = -1

    var detailsPresenter: DetailsPresenter? = null

    override var assetType: String? = null
    override var episodesToPlay: List<Contents> = mutableListOf()
    override var isFavourite: Boolean = false
    protected var totalSize: Int = 0

    protected var seriesId: String? = null
    var seasonId:String? = null
    var assetName: String? = null

    // The old value, which may be null, goes to savePreviousEpisode only when the new value is a
    // different object by identity. Example: assigning A and then B sets previousEpisode to A;
    // assigning B again changes nothing.
    open var currentEpisode: Contents? = null
        set(value) {
            if (field !== value) savePreviousEpisode(field)
            field = value
        }
    var currentContent: Contents? = null

    var previousEpisode: Contents? = null

    protected var accountAssetInfoResponse: AccountAssetInfoResponse? = null
    protected var assetEntitlementResponse: AssetEntitlementResponse? = null
    protected var accessibilityIDs: DetailsAccessibilityIDs? = null

    // handle existing assetResponse Rate
    var updateUserRateWithAssetRate: Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that is not a DetailsActivity leaves activity null.
        activity = if (context is DetailsActivity) {
            context
        } else {
            null
        }
        // Using the activity as the ViewModelProvider owner returns the instance shared across the
        // activity. A null activity throws here, so attaching to any other host fails.
        detailsViewModel = activity?.let { ViewModelProvider(it)[DetailsViewModel::class.java] }
            ?: throw Exception("Invalid Activity")


    }

    // Open so that subclasses can change what is remembered; by default the replaced episode is
    // stored in previousEpisode.
    open fun savePreviousEpisode (contents: Contents?)
    { previousEpisode= contents }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupDownloadView(DownloadSettings.getEnabledVideoFeaturesAdapterDownloadSettings())
    }

    override fun onFullAdapterSet() {
    }

    open fun onFabsAdapterSet() {
    }

    override fun onResume() {
        super.onResume()
        // Forces the binding to re-evaluate all of its expressions, so values that changed while
        // the fragment was paused are shown. Nothing happens when binding is null.
        binding?.invalidateAll()
    }

    abstract fun displayLoading()

    abstract fun displayAssetDetails(assetResponse: AssetResponse?)
    abstract fun displayEpisodes(
        episodesResponse: EpisodesResponse? ,
        isEntitled: Boolean,
        loadLimitedEpisodes: Boolean = false
    )
    abstract fun updateUserRating(assetId: Int, rating: Int)
    abstract fun updateFavourite(assetId: Int, isFavourite: Boolean)
    abstract fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?)

    open fun updateAccountAssetInfoResponse(accountAssetInfoResponse: AccountAssetInfoResponse?) {
    }

    abstract fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?)


    open fun onSeasonAdapterSet() {}

    fun onError(error: uk.brinerix.template.models.dto.Error?) {
        val message = error?.description ?: ""
        // Only one popup is shown at a time, and an error with a null or empty description shows
        // nothing.
        if (!mPopupWindow.isShowing && message.isNotEmpty()) {
            mPopupWindow =
                PopupUtils.displayGenericErrorPopup(
                    context,
                    loadStringOrEmpty(context, R.string.error_occurred_key),
                    message,
                    loadStringOrEmpty(context, R.string.btn_dismiss),
                    { _ ->  mPopupWindow.dismiss() }
                )
        }
    }

    open fun setTitle(assetName: String?, assetType: String?, screenType: String?) {
    }

    // Multiplayer utils
    fun setOnDownloadTaskFabButtonAdapters(isLoadingImages: Boolean, contents: Contents?){
    }

    fun setDownloadTaskOnEpisodesAdapter(contents: Contents?) { }

    fun setDownloadTaskOnFullButtonsAdapters(isLoadingImages: Boolean, contents: Contents?)
        {
        }

    // handle existing assetResponse Rate
    fun getUserRateOrDefaultAssetRate (userRating: Int, assetResponse:AssetResponse?) : Int  =
        if (updateUserRateWithAssetRate && assetResponse != null) {
            // When the flag is set and a response is present, userRating is ignored and the
            // asset's rating is returned, converted with toInt. With the flag off or a null
            // response, the userRating passed in is returned unchanged.
            assetResponse.data.asset.rating.toInt()
        } else userRating
        

    // handle download button click
    protected abstract fun getEpisodesRecyclerViewAdapterList(): List<Contents?>?

    fun handleAPIButtonClick(conditionalButton: AssetLayout.ConditionalButtonImpl?) {
        // Only the "download" action does anything, and only while currentEpisode is set. The
        // episodes adapter list and the view model's asset data are then passed to
        // DetailsUtils.setEpisodesList.
        if (conditionalButton?.action == "download")
            currentEpisode?.let {
                DetailsUtils.setEpisodesList(
                     getEpisodesRecyclerViewAdapterList(),
                     detailsViewModel.assetResponse.dataAsset
                )
            }

    }

    // Always returns true, so every touch event is consumed by this listener.
    override fun onTouch(view: View?, event: MotionEvent?): Boolean
         =true .apply{
            // On ACTION_UP, performClick is called so the view still handles the click, and then
            // the activity is asked to show the rating.
            if (event?.action == MotionEvent.ACTION_UP) {
                view?.performClick()
                activity?.showRatingOnTouch()
            }
         }

}
