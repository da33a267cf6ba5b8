/*
 * State, input and output of the quiz result screen: the state starts with an empty name, a zero
 * score and null flags, one action fills it, and the events close the screen or open review or the
 * guide.
 */
package quizresult

import model.QuizResultContent
import questparams.CompleteQuestParams
import review.ReviewNavigationParams

data class QuizResultState(
    val courseName: String = "",
    val score: Int = 0,
    val hasAccess: Boolean? = null,
    val hasReviewed: Boolean? = null,
    val hasCompletedGuide: Boolean? = null,
)

sealed interface QuizResultAction {
    /**
     * Doubles as a reducer: calling it on a state copies all five fields from the passed content,
     * overwriting whatever was there.
     */
    data class ArgsPassed(val content: QuizResultContent) : QuizResultAction, (QuizResultState) -> QuizResultState {
        override fun invoke(state: QuizResultState) = state.copy(
            courseName = content.courseName,
            score = content.score,
            hasAccess = content.hasAccess,
            hasReviewed = content.hasReviewed,
            hasCompletedGuide = content.hasCompletedGuide,
        )
    }
}

sealed interface QuizResultEvent {
    data class CloseScreen(val completed: Boolean) : QuizResultEvent
    data class OpenReview(val params: ReviewNavigationParams) : QuizResultEvent
    data class NavigateToGuide(val params: CompleteQuestParams) : QuizResultEvent
}
