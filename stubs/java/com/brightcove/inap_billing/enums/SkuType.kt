package com.brightcove.inap_billing.enums

/**
 * Stand-in for the in-app billing library's product types (package com.brightcove.inap_billing,
 * which no registry here serves), with the type names that Play Billing uses.
 */
enum class SkuType(val value: String) {
    INAPP("inapp"),
    SUBS("subs")
}
