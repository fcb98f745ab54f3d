package uk.brinerix.multiplayerview.data.models

import com.brightcove.ssai.timeline.Ad
import com.brightcove.ssai.timeline.AdPod
import com.brightcove.ssai.timeline.Timeline

/**
 * An ad stitched into the stream: where it starts in the stream (ads counted) and how long it
 * runs, in milliseconds, its place in the content (before, within or after it), and the page it
 * links to, if any.
 */
data class SsaiAdData(
    val startTime: Long = 0L,
    val duration: Long = 0L,
    val adType: AdType = AdType.PRE_ROLL,
    val externalUrl: String? = null
) {
    enum class AdType {
        PRE_ROLL,
        MID_ROLL,
        POST_ROLL
    }

    /**
     * The same ad of the stream: same start and length.
     */
    fun isSameAd(other: SsaiAdData?): Boolean =
        other != null && other.startTime == startTime && other.duration == duration

    companion object {
        /**
         * The ad's data, its type from where its pod sits in the content: at the start a
         * pre-roll, at the end a post-roll, else a mid-roll.
         */
        fun createSsaiAdData(timeline: Timeline, adPod: AdPod, ad: Ad): SsaiAdData {
            val podStart = adPod.adBreakList.flatMap { it.ads }.minOfOrNull { it.absoluteStartPosition }
                ?: ad.absoluteStartPosition
            val contentPosition = timeline.getContentPlayheadPosition(podStart)
            val adType = when {
                contentPosition <= 0L -> AdType.PRE_ROLL
                timeline.contentLength in 1..contentPosition -> AdType.POST_ROLL
                else -> AdType.MID_ROLL
            }
            return SsaiAdData(ad.absoluteStartPosition, ad.duration, adType)
        }
    }
}
