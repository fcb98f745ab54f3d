package uk.brinerix.multiplayerview.analytics

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

/**
 * The ad targeting parameters of a video's source that were left out, each with a missing name
 * or value: one parameter for each, named after the parameter (or "null").
 */
class VideoTargetingAdsEvent : CustomEvent {

    val invalidParams: MutableMap<String?, String?> = linkedMapOf()

    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        val parameters = mutableMapOf<String, Any>()
        invalidParams.forEach { (name, value) -> parameters[name.toString()] = value.toString() }
        return parameters
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "Video_Targeting_Ads"
    }
}
