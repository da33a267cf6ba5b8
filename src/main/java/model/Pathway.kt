/*
 * Serializable models of a learning pathway. A PathwayModel nests its chapters in PathwayContent,
 * each ChapterModel lists its lessons, and each LessonModel carries its type, progress, status,
 * score and optional transition.
 */
package model

import certificate.ProgressTypeModel
import kotlinx.serialization.Serializable
import progress.ProgressStatus
import transition.ProgressTransition

/**
 * Only id, name, chapterName and status are required in the JSON; the rest take the defaults
 * shown.
 */
@Serializable
data class LessonModel(
    val id: String,
    val name: String,
    val chapterName: String,
    val type: LessonType = LessonType.LESSON,
    val progress: Int = 0,
    val status: ProgressStatus,
    val score: Int = 0,
    val transition: ProgressTransition? = null,
)

@Serializable
data class ChapterModel(val id: String, val name: String, val lessons: List<LessonModel>)

@Serializable
data class PathwayContent(val chapters: List<ChapterModel>)

@Serializable
data class PathwayCertificate(val status: ProgressTypeModel, val url: String? = null)

@Serializable
data class PathwayModel(
    val id: String,
    val name: String,
    val progress: Float,
    val certificate: PathwayCertificate? = null,
    val content: PathwayContent,
)
