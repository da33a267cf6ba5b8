/*
 * Logs lesson answer, review and completion events. A completion without a lesson id sends "null"
 * as the lesson.
 */
package analytics

class LessonAnalytics(private val analytics: AnalyticsRepository) {
    fun trackAnswer(isCorrect: Boolean) = analytics.logEvent("lesson_answer", mapOf("correct" to isCorrect))
    fun trackAnswerChecked() = analytics.logEvent("lesson_answer_checked")
    fun trackReviewOpened() = analytics.logEvent("lesson_review_opened")
    fun trackLessonCompleted(lessonId: String? = null) = analytics.logEvent("lesson_completed", mapOf("lesson" to lessonId))
}
