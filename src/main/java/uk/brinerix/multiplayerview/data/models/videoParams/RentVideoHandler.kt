package uk.brinerix.multiplayerview.data.models.videoParams

/**
 * Ends a rental licence request with the licence event's outcome, and keeps it, with the
 * event's message when it failed.
 */
class RentVideoHandler(
    private val params: BrightcovePlayVideoParams,
    private val onResult: (Boolean) -> Unit
) : (Boolean, String?) -> Unit {

    override fun invoke(onSuccess: Boolean, message: String?) {
        params.rentVideoResult = onSuccess
        params.rentVideoError = if (onSuccess) null else message
        onResult(onSuccess)
    }
}
