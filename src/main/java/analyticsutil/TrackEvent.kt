package analyticsutil

import analytics.AnalyticsRepository

/** Tracks a funnel event: the same event sink as logEvent. */
fun AnalyticsRepository.trackEvent(eventName: String, eventValues: Map<String, Any?> = emptyMap()) =
    logEvent(eventName, eventValues)
