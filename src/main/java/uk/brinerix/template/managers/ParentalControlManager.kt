/*
 * Decides whether a parental-control popup should appear before a series episode or a movie plays.
 * Both functions return false when there is no presenter or content, parental controls are
 * inactive on the presenter, the user's setting id is 0, or a parental PIN has already been
 * entered. Otherwise they compare the content's age rating for the user's country code with the
 * user's setting level, and they return true when no rating for that country exists.
 */
package uk.brinerix.template.managers

import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.details.DetailsPresenter
import uk.brinerix.template.utils.AppUtils

object ParentalControlManager {

    fun showPopupForSeries(presenter: DetailsPresenter?, episodesList: List<Contents>?, assetIdToPlay: Int?) : Boolean{
        if (presenter == null)
            return false

        if (episodesList.isNullOrEmpty() ||
            !presenter.hasParentalControlsActive() ||
            presenter.userInfo.parentalControls.setting.id == 0 ||
            AppUtils.hasInsertedParentalPin())
            return false
        // An assetIdToPlay that matches no episode, including a null id, means no popup rather
        // than a blocked one.
        val contentToPlay= episodesList.find { episode -> episode.id== assetIdToPlay } ?:return false
        val setting= presenter.userInfo.parentalControls.setting

        for (rating in contentToPlay.ageRating)
            if (rating.countryCode== setting.countryCode)
                // The first rating with the user's country decides: level 16 against a setting
                // level of 12 gives true, while 12 against 12 gives false.
                return rating.level > setting.level
        // Reached when the episode has no rating for the user's country, so unrated content is
        // treated as needing the popup.
        return true
    }

    fun showPopupForMovies(presenter: DetailsPresenter?, assetResponse: AssetResponse?) : Boolean{
        if (presenter == null || assetResponse == null)
            return false
        if (!assetResponse.dataAsset.isMovie ||
            !presenter.hasParentalControlsActive() ||
            presenter.userInfo.parentalControls.setting.id == 0 ||
            AppUtils.hasInsertedParentalPin())
            return false
        val setting= presenter.userInfo.parentalControls.setting
        // A null rating list counts as empty and falls through to return true.
        for (rating in assetResponse.data.asset.ageRating ?: emptyList()){
            if (rating.countryCode== setting.countryCode)
                return rating.level > setting.level
            }
        return true
    }
}
