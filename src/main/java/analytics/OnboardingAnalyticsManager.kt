/*
 * Logs which onboarding step the user selects, by its index and name.
 */
package analytics


class OnboardingAnalyticsManager(private val analytics: AnalyticsRepository) {
    fun logOnboardingStepSelected(stepIndex: Int, stepName: String) =
        analytics.logEvent("onboarding_step_selected", mapOf("index" to stepIndex, "name" to stepName))
}
