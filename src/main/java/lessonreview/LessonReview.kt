/*
 * Holds the lesson review screen's state and loads it. LoadReviewCoroutine fetches the review
 * question for the lesson in reviewArgs from profileRepository. On success it fills in the
 * question, lesson id, streak flag and the question's action label, and marks the state Loaded. On
 * failure it marks the state Failed and keeps the exception message.
 */
package lessonreview

import input.InputRequestState
import io.telvador.finelo.lesson.presentation.screen.lesson_review.LessonReviewViewModel
import profile.ReviewQuestion
import state.LoadState

data class LessonReviewState(
    val loadState: LoadState,
    val question: ReviewQuestion?,
    val lessonId: String,
    val streakUpdated: Boolean,
    val actionLabel: String,
    val error: String?,
    val reviewInput: InputRequestState,
)

/** Loads the review question of the route's lesson. */
internal suspend fun LessonReviewViewModel.LoadReviewCoroutine() {
    val args = reviewArgs
    /**
     * Any exception from the fetch goes to onFailure, which changes only loadState and error; the
     * question and other fields keep their previous values.
     */
    runCatching { profileRepository.getLessonReview(args.lessonId) }
        .onSuccess { q -> updateState { copy(loadState = LoadState.Loaded, question = q, lessonId = args.lessonId, streakUpdated = args.streakUpdated, actionLabel = q.actionLabel) } }
        .onFailure { e -> updateState { copy(loadState = LoadState.Failed, error = e.message) } }
}
