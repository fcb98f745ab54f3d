package com.brightcove.inap_billing

import android.app.Activity

/** Test-only: the app's billing stand-in answers paid from now on, so that a purchase goes through. */
fun Activity.payBilling() = BillingManager.getInstance(this) { it.paid = true }
