/*
 * Args for the lesson-complete screen, with defaults so each field can be left out.
 */
package completion

@kotlinx.serialization.Serializable
data class LessonCompleteArgs(
    val lessonId: String = "",
    val courseTitle: String = "",
    val lessonTitle: String = "",
    val isLastLesson: Boolean = false,
)
