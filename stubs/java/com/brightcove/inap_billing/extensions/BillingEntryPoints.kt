// Stand-in for the in-app billing library's billing entry points that its first-commit extensions
// (ActivityKt) lack (package com.brightcove.inap_billing, which no registry here serves).

package com.brightcove.inap_billing.extensions

import android.app.Activity
import androidx.fragment.app.Fragment
import com.brightcove.inap_billing.BillingManager

/**
 * Registers the listener for purchase updates, then hands over the BillingManager as
 * [Activity.billing] does.
 */
fun Activity.billing(
    listener: BillingManager.OnPurchaseUpdateListener?,
    onBillingReady: (BillingManager?) -> Unit
) {
    billing { billingManager ->
        billingManager.setOnPurchaseUpdateListener(listener)
        onBillingReady(billingManager)
    }
}

/**
 * The BillingManager of the fragment's activity; null when the fragment has no activity.
 */
fun Fragment.billing(onBillingReady: (BillingManager?) -> Unit) {
    activity?.billing(onBillingReady) ?: onBillingReady(null)
}
