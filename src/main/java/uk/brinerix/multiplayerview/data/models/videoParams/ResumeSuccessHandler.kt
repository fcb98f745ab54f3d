package uk.brinerix.multiplayerview.data.models.videoParams

/**
 * Ends a resumed download's request once its data is stored again: the download resumed.
 */
class ResumeSuccessHandler(
    private val onResult: (onResult: Boolean) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(saved: Boolean) {
        onResult(true)
    }
}
