package analytics

/** The sign-in and registration funnel's analytics. */
class AuthAnalyticsManager(val analytics: AnalyticsRepository) {
    fun trackLoginAttempt(withEmail: Boolean, email: String) =
        analytics.logEvent("login_attempt", mapOf("method" to if (withEmail) "email" else "other", "domain" to email.substringAfter('@', "")))

    fun trackStep(step: Int, success: Boolean) =
        analytics.logEvent("create_account_step", mapOf("step" to step, "success" to success))
}
