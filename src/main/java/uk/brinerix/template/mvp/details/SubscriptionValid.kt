/*
 * Shows a subscription error through activity.onError; its text comes from the presenter's
 * loadString, or is null when there is no presenter.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Error

internal fun onSubscriptionValid(activity: DetailsActivity) {
    activity.onError(
        error = Error(error = activity.presenter?.loadString(key = activity.getString(R.string.subscription_error)))
    )
}
