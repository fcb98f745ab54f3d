package uk.brinerix.multiplayerview.data.models

/**
 * The video cloud account that a video belongs to: its id and the policy key that its catalog
 * needs.
 */
data class BrightcoveAccountData(
    val accountId: String? = null,
    val policyKey: String? = null
) {
    @JvmName("policyKeyOf")
    fun getPolicyKey(): String? = policyKey

    /**
     * Same account and policy key; a null argument never is.
     */
    fun isSameData(other: BrightcoveAccountData?): Boolean =
        other != null && other.accountId == accountId && other.policyKey == policyKey
}
