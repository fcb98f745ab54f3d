/*
 * Reports a subscription error through activity.onError in the same way as onSubscriptionValid,
 * then dismisses the popup through back when it is non-null.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.utils.PopupUtils

internal fun onSubscriptionValidWithPopup(activity: DetailsActivity, back: PopupUtils.PopUpDismissCallBack?) {
    activity.onError(
        error = Error(error = activity.presenter?.loadString(key = activity.getString(R.string.subscription_error)))
    )

    back?.dismiss()
}
