/*
 * Quiz loading screen state; every field defaults to an empty string.
 */
package quizloading

data class QuizLoadingState(
    val lessonId: String = "",
    val lessonName: String = "",
    val courseTitle: String = "",
    val streamingInstrument: String = "",
)
