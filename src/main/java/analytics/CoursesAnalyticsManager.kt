package analytics

/** The courses screens' analytics; they are handed it and log nothing through it yet. */
class CoursesAnalyticsManager(private val analytics: AnalyticsRepository)
