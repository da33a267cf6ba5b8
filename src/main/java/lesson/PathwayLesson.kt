/*
 * An item action enum, and the serializable payload that links to a pathway lesson.
 */
package lesson

import kotlinx.serialization.Serializable

enum class ItemAction { DEFAULT, LISTEN, READ }

@Serializable
data class LessonLinkPayload(val pathwayId: String, val lessonId: String, val lessonName: String, val chapterName: String)
