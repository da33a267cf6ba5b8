/*
 * Models a lesson as the backend sends it. LessonContent holds an ordered list of LessonPage, a
 * sealed serializable hierarchy. Each subclass's SerialName tag, such as "quiz", tells the decoder
 * which page class to build. Each page reports its PageType through a getter with no backing
 * field, so the type comes from the class and is never read from or written to JSON. Quiz lessons,
 * their loading screen and their result have separate shapes, and QuizLessonContent reuses
 * QuizPage for its questions.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

enum class LessonType { LESSON, QUIZ, SIMULATOR }

/** The kinds of lesson page, in the order the lesson screen's audio rules number them. */
enum class PageType { TEXT, IMAGE, VIDEO, REVIEW, QUIZ, EXPLANATION, SIMULATOR }

/**
 * Every URL is optional and defaults to null, so a page may carry any subset of the three.
 */
@Serializable
data class PageAudio(val url: String? = null, val correctUrl: String? = null, val wrongUrl: String? = null)

/**
 * Adding a page kind means adding a subclass with its own SerialName and PageType; a page whose
 * tag matches no subclass fails to decode.
 */
@Serializable
sealed class LessonPage {
    abstract val audio: PageAudio?
    abstract val type: PageType
}

@Serializable @SerialName("text")
data class TextPage(val text: String, override val audio: PageAudio? = null) : LessonPage() {
    override val type get() = PageType.TEXT
}

@Serializable @SerialName("quiz")
data class QuizPage(val question: String, val answers: List<String>, val correct: Int, override val audio: PageAudio? = null) : LessonPage() {
    override val type get() = PageType.QUIZ
}

@Serializable @SerialName("review")
data class ReviewPage(val question: String, val isCorrect: Boolean, override val audio: PageAudio? = null) : LessonPage() {
    override val type get() = PageType.REVIEW
}

/**
 * showAnswer and audio have defaults, so a JSON page carrying only text and answer still decodes.
 */
@Serializable @SerialName("explanation")
data class ExplanationPage(val text: String, val answer: String, val showAnswer: Boolean = false, override val audio: PageAudio? = null) : LessonPage() {
    override val type get() = PageType.EXPLANATION
}

@Serializable @SerialName("simulator")
data class SimulatorPage(val kind: String, override val audio: PageAudio? = null) : LessonPage() {
    override val type get() = PageType.SIMULATOR
}

@Serializable
data class LessonContent(
    val id: String,
    val title: String,
    val courseTitle: String,
    val isLastLesson: Boolean = false,
    val hasResults: Boolean = false,
    val pages: List<LessonPage>,
)

@Serializable
data class QuizLessonContent(val id: String, val title: String, val questions: List<QuizPage>)

@Serializable
data class QuizLoadingContent(val id: String, val title: String, val subtitle: String, val description: String)

/**
 * Every field is required, so a result JSON missing any of them fails to decode.
 */
@Serializable
data class QuizResultContent(
    val courseName: String,
    val score: Int,
    val hasAccess: Boolean,
    val hasReviewed: Boolean,
    val hasCompletedGuide: Boolean,
)
