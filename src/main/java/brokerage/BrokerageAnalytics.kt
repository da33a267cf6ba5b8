package brokerage

import analytics.AnalyticsRepository

/** Analytics of what the user opens on the way to the trading simulator. */
class BrokerageAnalytics(private val analytics: AnalyticsRepository) {
    fun trackCourseOpened(slug: String) = analytics.logEvent("course_opened", mapOf("slug" to slug))

    fun trackLessonCompleted() = analytics.logEvent("brokerage_lesson_completed")

    /**
     * id and pillar are sent as event parameters under those keys.
     */
    fun trackLessonOpened(id: String, pillar: String) = analytics.logEvent("lesson_opened", mapOf("id" to id, "pillar" to pillar))
}
