package com.brightcove.inap_billing.extensions

import android.app.Activity
import com.brightcove.inap_billing.BillingManager

// TODO: Find a way to inject billing ready listener by default into the activity context at onCreate
/**
 * Get BillingManager for an instance of an activity class
 * @param onBillingReady: Unit callback returns BillingManager instance when ready to be consumed
 */
fun Activity.billing(onBillingReady: (BillingManager) -> Unit) {
    // The callback and this activity go to BillingManager.getInstance; when it fires depends on
    // BillingManager.
    BillingManager.getInstance(this, onBillingReady)
}
