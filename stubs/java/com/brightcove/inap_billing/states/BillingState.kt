package com.brightcove.inap_billing.states

/**
 * Stand-in for the in-app billing library's billing state (package com.brightcove.inap_billing,
 * which no registry here serves): the outcome of a billing request, from a Play Billing response
 * code. Every code other than OK (0) is an error.
 */
enum class BillingState(val code: Int) {
    OK(0),
    ERROR(6);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): BillingState = if (code == OK.code) OK else ERROR
    }
}
