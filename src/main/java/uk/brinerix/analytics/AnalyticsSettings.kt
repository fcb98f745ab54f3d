package uk.brinerix.analytics

/**
 * Settings shared by every manager of an [Analytics] instance. While [isEnabled] is false,
 * [Analytics.track] drops every event.
 */
class AnalyticsSettings(val packageName: String, var isEnabled: Boolean = true)
