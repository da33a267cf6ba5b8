/*
 * Serializable arguments for the lesson screen. Every field has a default, so an args object can
 * be built or decoded from any subset of them.
 */
package navigation

import kotlinx.serialization.Serializable
import model.LessonType

@Serializable
data class LessonScreenArgs(
    val pathwayId: String = "",
    val pathwayName: String = "",
    val lessonId: String = "",
    val lessonName: String = "",
    val chapterName: String = "",
    val lessonType: LessonType = LessonType.LESSON,
    val lessonProgress: Int = 0,
    val canSkip: Boolean = false,
    val autoPlayAudio: Boolean = false,
    val fromSimulator: Boolean = false,
)
