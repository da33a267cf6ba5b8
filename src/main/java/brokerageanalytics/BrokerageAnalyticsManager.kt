package brokerageanalytics

import analytics.AnalyticsRepository

class BrokerageAnalyticsManager(private val analytics: AnalyticsRepository) {
    /** Logs the lesson that led the user to the brokerage screen. */
    suspend fun observeLesson(lessonId: Long) = analytics.logEvent("brokerage_lesson", mapOf("lesson" to lessonId))

    /**
     * Passes the screen name as a single string, not as a parameter map.
     */
    suspend fun trackScreenOpened() = analytics.logEvent("view_opened", "brokerage_view")
}
