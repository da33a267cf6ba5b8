package analyticsutil

import analytics.AnalyticsRepository

/** Logs an event whose parameters are built up in a mutable map. */
fun AnalyticsRepository.logEvent(eventName: String, params: MutableMap<String, Any>) =
    logEvent(eventName, params.toMap())
