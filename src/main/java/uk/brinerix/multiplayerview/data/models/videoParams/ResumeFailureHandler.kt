package uk.brinerix.multiplayerview.data.models.videoParams

/**
 * Ends a resume request that failed, once the view was told of the error.
 */
class ResumeFailureHandler(
    private val onResult: (onResult: Boolean) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(notified: Boolean) {
        onResult(false)
    }
}
