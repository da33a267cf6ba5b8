/*
 * Logs book screen events through AnalyticsRepository.logEvent, each one tagging the book id under
 * the "book" key.
 */
package analytics

/** The books screens' analytics. */
class AnalyticsManager(private val analytics: AnalyticsRepository) {
    fun trackChaptersOpened(bookId: String) = analytics.logEvent("book_chapters_opened", mapOf("book" to bookId))
    fun trackReadingStarted(bookId: String) = analytics.logEvent("book_reading_started", mapOf("book" to bookId))
    fun trackNextBookOpened(bookId: String, nextBookId: String) = analytics.logEvent("book_next_opened", mapOf("book" to bookId, "next" to nextBookId))
    fun logReadingOpened(bookId: String) = analytics.logEvent("book_reading_opened", mapOf("book" to bookId))
    /**
     * The index goes in as an Int and reaches the backend as text, because logEvent maps every
     * value with toString.
     */
    fun logChapterSwitched(bookId: String, index: Int, direction: String) =
        analytics.logEvent("book_chapter_switched", mapOf("book" to bookId, "index" to index, "direction" to direction))
    fun logListenClicked(bookId: String) = analytics.logEvent("book_listen", mapOf("book" to bookId))
}
