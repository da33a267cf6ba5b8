/*
 * Screen state and one-off effects for the learning paths list. The state holds the paths, their
 * lessons as items, and flags for onboarding and an unlocked path. An effect either reports the
 * screen unavailable or opens a lesson with LessonArgs.
 */
package io.telvador.finelo.learning_journey.presentation.screens.paths

import io.telvador.finelo.learning_journey.domain.repository.LearningPath
import io.telvador.finelo.learning_journey.domain.repository.PathLesson
import io.telvador.finelo.lesson.presentation.navigation.LessonArgs

/** A lesson of a learning path, as the paths screen lists it. */
data class PathLessonItem(val lessonId: String, val args: PathLesson)

data class LearningPathsState(
    val isOpenedFromOnboarding: Boolean = false,
    val unlockedPath: Boolean = false,
    val paths: List<LearningPath> = emptyList(),
    val lessons: List<PathLessonItem> = emptyList(),
)

sealed interface LearningPathsEffect {
    data object Unavailable : LearningPathsEffect
    data class NavigateToLesson(val args: LessonArgs) : LearningPathsEffect
}
