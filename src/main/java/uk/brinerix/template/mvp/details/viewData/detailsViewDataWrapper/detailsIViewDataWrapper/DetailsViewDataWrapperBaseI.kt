/*
 * Unpacks a nullable details view data into ready-to-bind fields for a details screen: content,
 * account info, layout, image, entitlement and the icon and full button lists. The companion
 * factory picks a movie or series subclass, whose init blocks fill in title, type, description,
 * image URL and aspect ratio. Those init blocks run after every property initializer here, so they
 * can read the derived fields. Most fields fall back to null, empty strings or a fixed aspect
 * ratio when the view data is missing.
 */
package uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper.detailsIViewDataWrapper

import android.content.Context
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetScreen
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.details.viewData.DetailsViewData
import uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper.DetailsViewDataWrapperBase

open class DetailsViewDataWrapperBaseI(viewData: DetailsViewData?) :
    DetailsViewDataWrapperBase(viewData) {

    companion object {



        /**
         * Built once on first access from null view data, so it is a movies wrapper holding only
         * the defaults.
         */
        val detailsViewDataWrapperBaseIDefaultInstance by lazy {
            createDetailsViewDataWrapperBaseI()
        }

        /**
         * A movie flag wins even if the series flag is also set, and content that is neither, or
         * is missing, gets the movies wrapper.
         */
        fun createDetailsViewDataWrapperBaseI(viewData: DetailsViewData? = null): DetailsViewDataWrapperBaseI {
            val content = viewData?.assetResponse?.dataAsset
            return when {
                (content?.isMovie == true)->DetailsViewDataWrapperMoviesI(viewData)
                (content?.isSeries == true)->DetailsViewDataWrapperSeriesI(viewData)
                else -> DetailsViewDataWrapperMoviesI(viewData)
            }
        }

    }


    val content: Contents? = viewData?.assetResponse?.dataAsset

    val accountAssetInfoResponse: AccountAssetInfoResponse? =
        viewData?.accountAssetInfoResponse
    val accountEpisodesInfoResponse: AccountEpisodesInfoResponse? =
        viewData?.accountEpisodesInfoResponse
    /**
     * The series subclass sets this from its season playlist; otherwise it stays null.
     */
    var currentSeason: Contents? = null
    var currentEpisode: Contents? = viewData?.episode

    val assetScreen: AssetScreen? = viewData?.assetResponse?.data?.screen

    val layout: AssetLayout? =
        viewData?.assetResponse?.data?.screen?.layout
    val layoutImage =
        (layout)?.image
    /**
     * Default that is kept unless a subclass finds a ratio in the layout image or season widget.
     */
    var aspectRatio = 0.5625f

    val isEntitled: Boolean? = viewData?.assetEntitlementResponse?.isEntitled
    /**
     * The apply call runs on the layout's own object, so its conditional button setup is done
     * before the icon and full lists below are read from it.
     */
    val buttonsPositioning: AssetLayout.ButtonsPositioning? =
        layout?.buttonsPositioning?.apply {
            val assetResponse =viewData?.assetResponse
            val assetEntitlementResponse= viewData?.assetEntitlementResponse
            val episode = viewData?.episode
            this.setupFilteredConditionalButtons(
                assetResponse,
                assetEntitlementResponse,
                episode
            )
        }
    val originalIconButtonList: List<AssetLayout.IconButton>? =
        buttonsPositioning?.iconButton
    /**
     * Edits the layout's full button list in place, so the episodes button check below stops a
     * second wrapper for the same layout from inserting it twice.
     */
    val originalFullButtonList: MutableList<AssetLayout.FullButton>? =
        buttonsPositioning?.fullButton?.apply {
            // A missing seasons playlist counts as -1, so only a playlist with at least one item
            // enables the episodes button.
            val seasonsBlGoc = seasonsPlaylist?.size ?: -1
            val seasonsExist = (seasonsBlGoc > 0)
           // On tablets, series with seasons get an episodes button right after the play button
           if ((content?.isSeries==true)&&(App.isTablet)&& seasonsExist) {
               val context: Context = App.instance
               val episodesKey = context.loadStringOrEmpty(R.string.episodes_key)
               val clone = context.loadStringOrEmpty(R.string.fa_clone)
               val episodesBtn = this.find { it.action == "episodes" }
               if (episodesBtn==null) {
                   val playBtn = this.find { it.action == "play" }
                   // If play is at index 2, episodes goes to index 3; with no play button it goes
                   // first.
                   val pos = if (playBtn != null) {
                       this.indexOf(playBtn) + 1
                   } else {
                       0
                   }
                   this.add(
                       pos,
                       AssetLayout.FullButton(
                           episodesKey,
                           clone,
                           clone,
                           "episodes",
                       )
                   )
               }
           }
        }
    /**
     * True only for exactly one icon button; that button is then moved from the icon row to the
     * end of the full button list.
     */
    val singleIconButtonConfig = (originalIconButtonList?.size == 1)
    var assetType: String = ""
    var assetTitle: String = ""
    var assetDescription: String = ""
    var imageUrl =""
    /**
     * Mapping copies the list, so later edits to this list leave the layout's own list unchanged.
     */
    var iconButtonList: MutableList<AssetLayout.ConditionalButtonImpl>? =
        if (singleIconButtonConfig){
            mutableListOf()
        }else {
            originalIconButtonList?.map { it }?.toMutableList()
        }


    /**
     * For example, full [play, trailer] and a single icon [fav] give [play, trailer, fav], while a
     * null full list gives null even though the icon button exists.
     */
    var fullButtonList: List<AssetLayout.ConditionalButtonImpl>? =
        if ((singleIconButtonConfig) && (originalIconButtonList!=null)){
            (if (originalFullButtonList!=null) {
                originalFullButtonList + originalIconButtonList
            } else {
                null
            })
        } else {
            originalFullButtonList?.map { it }
        }

    /**
     * Looked up again on each read from the screen's seasons block rather than cached.
     */
    val seasonsPlaylist: Playlist?
        get() {
            return assetScreen?.getBlockFirstPlaylist(assetScreen.seasonsBlock)
        }




}
