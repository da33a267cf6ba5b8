/*
 * Maps sign-in, profile, guide, portfolio, order, pathway and account-creation actions onto named
 * analytics events. Each method is a single call to AnalyticsRepository.logEvent with a small
 * parameter map. The repository turns every parameter into text and sends the event from a
 * launched coroutine, so each method returns without waiting for the backend.
 */
package analytics

import achievements.Achievement
import profile.ProfileItem
import trading.OrderCompleteArgs

/** The sign-in and registration funnel's analytics. */
class AuthAnalyticsManager(val analytics: AnalyticsRepository) {
    /**
     * Logs only the text after the first '@' as the domain, so "x@y" logs "y", and an address
     * without '@' logs an empty domain. The method is "email" when withEmail is set and "other"
     * otherwise.
     */
    fun trackLoginAttempt(withEmail: Boolean, email: String) =
        analytics.logEvent("login_attempt", mapOf("method" to if (withEmail) "email" else "other", "domain" to email.substringAfter('@', "")))

    fun trackRefresh() = analytics.logEvent("profile_refresh")
    fun trackLogout() = analytics.logEvent("logout")
    fun trackCardSettingsOpened() = analytics.logEvent("card_settings_opened")
    fun trackAchievementOpened(achievement: Achievement) = analytics.logEvent("achievement_opened", mapOf("id" to achievement.id))
    fun trackItemClicked(item: ProfileItem) = analytics.logEvent("profile_item_clicked", mapOf("id" to item.id, "kind" to item.kind))
    fun trackTestReported(testKey: String, title: String) = analytics.logEvent("test_reported", mapOf("key" to testKey, "title" to title))
    fun trackChangeEmail(params: Map<String, String>) = analytics.logEvent("change_email", params)

    fun trackGuideShown(key: String) = analytics.logEvent("guide_shown", mapOf("guide" to key))
    fun trackGuideOpened() = analytics.logEvent("guide_lesson_opened")
    fun trackGuideCompleted() = analytics.logEvent("guide_lesson_completed")
    fun trackGuideSkipped() = analytics.logEvent("guide_skipped")
    fun trackAssetOpened(id: String) = analytics.logEvent("portfolio_asset_opened", mapOf("id" to id))
    fun trackAssetShare() = analytics.logEvent("portfolio_asset_share")
    fun trackPortfolioShare() = analytics.logEvent("portfolio_share")
    fun trackShare(type: String) = analytics.logEvent("portfolio_share_action", mapOf("type" to type))
    fun trackOrderOpened() = analytics.logEvent("order_opened")
    /**
     * Logs both the symbol and the side, while trackOrderCompleteShare logs only the symbol.
     */
    fun trackOrderCompleteShown(order: OrderCompleteArgs) = analytics.logEvent("order_complete_shown", mapOf("symbol" to order.symbol, "side" to order.side))
    fun trackOrderCompleteShare(order: OrderCompleteArgs) = analytics.logEvent("order_complete_share", mapOf("symbol" to order.symbol))

    fun trackPathwayOpened(pathwayId: String) = analytics.logEvent("pathway_opened", mapOf("pathway" to pathwayId))
    fun trackLearningPathLessonSelected(pathId: String) = analytics.logEvent("learning_path_lesson", mapOf("path" to pathId))

    /**
     * Both values are sent as their toString text, so step 3 with success logs "3" and "true".
     */
    fun trackStep(step: Int, success: Boolean) =
        analytics.logEvent("create_account_step", mapOf("step" to step, "success" to success))
}
