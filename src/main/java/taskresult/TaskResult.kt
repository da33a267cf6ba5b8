/*
 * Challenge task result screen: its accuracy text and pass flag, three button actions, and two
 * outcomes, one naming the task to retry.
 */
package taskresult

data class ChallengeTaskResultState(val accuracy: String, val isPassed: Boolean)

sealed interface ChallengeTaskResultAction
data object Back : ChallengeTaskResultAction
data object Close : ChallengeTaskResultAction
data object Retry : ChallengeTaskResultAction

data class Passed(val isPassed: Boolean)
data class RetryTask(val taskId: String, val challengeId: String)
