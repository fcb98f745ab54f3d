package uk.brinerix.template.analytics.player

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.App
import uk.brinerix.template.models.dto.Contents

/**
 * Turns each playback event of playerView into one analytics event about the content playing at
 * that moment, as getCurrentContent gives it; subclasses say what is sent.
 */
abstract class BaseAnalyticsPlayerFirebaseAnalyticsData(
    protected val playerView: MultiPlayerView,
    private val getCurrentContent: () -> Contents?
) : PlayerFirebaseAnalyticsData {

    abstract fun sendVideoAnalytics(key: String, currentContent: Contents?)

    /**
     * Sends one event, named by the key, through the app's analytics.
     */
    protected fun track(key: String, parameters: Map<String, Any>) {
        App.getInstance().analytics.track(object : CustomEvent {
            override fun getEventName(analyticsInterface: AnalyticsInterface): String = key

            override fun getParameters(analyticsInterface: AnalyticsInterface): Map<String, Any> = parameters
        })
    }

    override fun onPlayVideo() {
        sendVideoAnalytics(VIDEO_PLAY, getCurrentContent())
    }

    override fun onResumeVideo() {
        sendVideoAnalytics(VIDEO_RESUME, getCurrentContent())
    }

    override fun onPauseVideo() {
        sendVideoAnalytics(VIDEO_PAUSE, getCurrentContent())
    }

    override fun onStopVideo() {
        sendVideoAnalytics(VIDEO_STOP, getCurrentContent())
    }

    companion object {
        const val VIDEO_PLAY = "video_play"
        const val VIDEO_RESUME = "video_resume"
        const val VIDEO_PAUSE = "video_pause"
        const val VIDEO_STOP = "video_stop"
    }
}
