/*
 * Screen actions that also act as reducers. Each ArgsPassed is a function from its screen's state
 * to a copy that carries the passed arguments, so a view model can apply it directly to its
 * current state.
 */
package actions

import model.QuizLessonContent
import quizlesson.QuizLessonState
import quizloading.QuizLoadingState

sealed interface QuizLessonAction {
    /** Puts the quiz's content into the state. */
    data class ArgsPassed(val content: QuizLessonContent) : QuizLessonAction, (QuizLessonState) -> QuizLessonState {
        override fun invoke(state: QuizLessonState) = state.copy(content = content)
    }
}

sealed interface QuizLoadingAction {
    data class ArgsPassed(
        val lessonId: String,
        val lessonName: String,
        val courseTitle: String,
        val streamingInstrument: String,
    ) : QuizLoadingAction, (QuizLoadingState) -> QuizLoadingState {
        /**
         * Overwrites all four lesson fields together and keeps every other state field as it was.
         */
        override fun invoke(state: QuizLoadingState) =
            state.copy(lessonId = lessonId, lessonName = lessonName, courseTitle = courseTitle, streamingInstrument = streamingInstrument)
    }
}
