/*
 * Defines the challenge quiz screen's state, its actions, and the back and finished events.
 */
package challengetask

import challengemodel.ChallengeQuestion
import challengeresult.ChallengeResult

/**
 * It starts as loading with no question, and questionNumber counts from 1.
 */
data class ChallengeTaskState(
    val isLoading: Boolean = true,
    val currentQuestion: ChallengeQuestion? = null,
    val questionNumber: Int = 1,
    val isAnswerCorrect: Boolean? = null,
)

sealed interface ChallengeTaskAction
data object StartChallengeAction : ChallengeTaskAction
data class AnswerSubmittedAction(val answer: String) : ChallengeTaskAction
data object NextQuestionAction : ChallengeTaskAction

data object ChallengeBackEvent
/**
 * Carries the ChallengeResult with score and accuracy for the task.
 */
data class ChallengeFinishedEvent(val result: ChallengeResult)
