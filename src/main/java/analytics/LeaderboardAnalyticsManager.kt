/*
 * Logs leaderboard, mentor and survey events through AnalyticsRepository, and watches the device's
 * image store so it can log screenshots. startTracking registers a ContentObserver on the external
 * images URI, with its callbacks on the main looper. Each change the observer reports is checked
 * by querying the image's display name. The observer is kept in screenshotObserver, so repeated
 * calls register no second one.
 */
package analytics

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

class LeaderboardAnalyticsManager(
    private val context: Context,
    private val analyticsRepository: AnalyticsRepository,
) {
    private var screenshotObserver: ContentObserver? = null

    fun logScreenOpen(screen: String) = analyticsRepository.logEvent("view_opened", screen)

    fun trackLeaderboardOpened(id: Long) = analyticsRepository.logEvent("leaderboard_opened", mapOf("id" to id))

    fun trackMentorOpened() = analyticsRepository.logEvent("view_opened", "mentor_view")

    /**
     * The survey name becomes the event name's prefix: "nps" logs "nps_submitted".
     */
    fun trackSurveySubmitted(survey: String, params: Map<String, Any?>) = analyticsRepository.logEvent("${survey}_submitted", params)

    fun trackSurveySkipped(survey: String) = analyticsRepository.logEvent("${survey}_skipped")

    /** Logs each screenshot that lands in the device's pictures while the app runs. */
    fun startTracking() {
        // A second call returns here, so at most one observer is registered per instance.
        if (screenshotObserver != null) return
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                if (uri != null && isScreenshot(uri)) analyticsRepository.logEvent("screenshot_taken")
            }
        }
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        screenshotObserver = observer
    }

    private fun isScreenshot(uri: Uri): Boolean = runCatching {
        // Returns true only when the first row's display name contains "screenshot" in any letter
        // case. A null cursor, an empty cursor or any exception thrown during the query counts as
        // false.
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)?.use {
            it.moveToFirst() && it.getString(0).contains("screenshot", ignoreCase = true)
        } ?: false
    }.getOrDefault(false)
}
