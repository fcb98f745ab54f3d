package uk.brinerix.multiplayerview.analytics

/**
 * Told when the user's playback starts, resumes, pauses and stops, for the app's analytics.
 */
interface AnalyticsPlayerEvents {
    fun onPlayVideo()
    fun onResumeVideo()
    fun onPauseVideo()
    fun onStopVideo()
}
