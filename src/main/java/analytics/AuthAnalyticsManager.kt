package analytics

import achievements.Achievement
import g8.ProfileItem

/** The sign-in and registration funnel's analytics. */
class AuthAnalyticsManager(val analytics: AnalyticsRepository) {
    fun trackLoginAttempt(withEmail: Boolean, email: String) =
        analytics.logEvent("login_attempt", mapOf("method" to if (withEmail) "email" else "other", "domain" to email.substringAfter('@', "")))

    fun trackRefresh() = analytics.logEvent("profile_refresh")
    fun trackLogout() = analytics.logEvent("logout")
    fun trackCardSettingsOpened() = analytics.logEvent("card_settings_opened")
    fun trackAchievementOpened(achievement: Achievement) = analytics.logEvent("achievement_opened", mapOf("id" to achievement.id))
    fun trackItemClicked(item: ProfileItem) = analytics.logEvent("profile_item_clicked", mapOf("id" to item.id, "kind" to item.kind))
    fun trackTestReported(testKey: String, title: String) = analytics.logEvent("test_reported", mapOf("key" to testKey, "title" to title))
    fun trackChangeEmail(params: Map<String, String>) = analytics.logEvent("change_email", params)

    fun trackStep(step: Int, success: Boolean) =
        analytics.logEvent("create_account_step", mapOf("step" to step, "success" to success))
}
