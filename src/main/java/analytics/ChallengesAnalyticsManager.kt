/*
 * Logs one result event per challenge task, with its challenge id, task id and accuracy.
 */
package analytics

import challengeresult.ChallengeResult

class ChallengesAnalyticsManager(private val analytics: AnalyticsRepository) {
    fun trackTaskResult(result: ChallengeResult) =
        analytics.logEvent("challenge_task_result", mapOf("challenge" to result.challengeId, "task" to result.taskId, "accuracy" to result.accuracy))
}
