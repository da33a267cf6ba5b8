package format

import model.PathwayContent
import progress.ProgressStatus

/** The names of the lessons in progress, or "" when none is. */
fun formatContent(content: PathwayContent): String =
    content.chapters.flatMap { it.lessons }.filter { it.status == ProgressStatus.IN_PROGRESS }.joinToString(", ") { it.name }
