/*
 * The lesson screen's state, review argument, actions and effects. withContent copies a
 * LessonContent into the state, resets to the first page and marks the lesson started. It leaves
 * progress, completion and audio flags as they were. Actions share the LessonAction interface,
 * while the effect objects below have no common type.
 */
package lesson

import completion.LessonCompleteArgs
import kotlinx.serialization.Serializable
import model.LessonContent
import model.LessonPage

data class LessonUiState(
    val isLoading: Boolean = false,
    val lessonId: String = "",
    val lessonTitle: String = "",
    val courseTitle: String = "",
    val isLastLesson: Boolean = false,
    val hasResults: Boolean = false,
    val pages: List<LessonPage> = emptyList(),
    val pageIndex: Int = 0,
    val progress: Float = 0f,
    val isCompleted: Boolean = false,
    val isLessonStarted: Boolean = false,
    val audioEnabled: Boolean = false,
    val isPlaybackAllowed: Boolean = false,
    val isAudioPlaying: Boolean = false,
) {
    /** The lesson's content, shown from its first page. */
    fun withContent(content: LessonContent) = copy(
        lessonId = content.id,
        lessonTitle = content.title,
        courseTitle = content.courseTitle,
        isLastLesson = content.isLastLesson,
        hasResults = content.hasResults,
        pages = content.pages,
        pageIndex = 0,
        isLessonStarted = true,
    )
}

/**
 * streakUpdated defaults to false, so only lessonId is required.
 */
@Serializable
data class LessonReviewArgs(val lessonId: String, val streakUpdated: Boolean = false)

sealed interface LessonAction
data object PreviousPage : LessonAction
data object NextPage : LessonAction
data object ExitLesson : LessonAction
data object ReplayPage : LessonAction
/**
 * Carries the answer text together with whether audio is playing.
 */
data class ToggleAudio(val answerText: String, val isPlaying: Boolean) : LessonAction
data class UpdateAnswerVisibility(val isVisible: Boolean) : LessonAction
data class SelectAnswer(val text: String) : LessonAction
/**
 * answer is nullable, so a check can be sent with no answer.
 */
data class CheckAnswer(val answer: String?) : LessonAction
data class PlayAudioUrl(val url: String) : LessonAction
data object TogglePlayback : LessonAction

/**
 * Effects from here on are standalone types, not LessonAction cases.
 */
data object NavigateBack
data object OpenResults
data object OpenSimulator
data class NavigateToLessonComplete(val args: LessonCompleteArgs)
data class ShowAnswerText(val text: String)
data class SubmitAnswerEffect(val answerText: String, val isCorrect: Boolean, val canPlaySound: Boolean, val isLessonStarted: Boolean)
