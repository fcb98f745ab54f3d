package uk.brinerix.template.callbacks

/**
 * A host that shows a loading indicator for the fragments it holds.
 */
interface LoadingCallback {
    fun setIsLoading(isLoading: Boolean)
}
