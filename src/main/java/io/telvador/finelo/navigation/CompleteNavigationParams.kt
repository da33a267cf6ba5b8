/*
 * Lesson-complete flags. Every field has a default, so {} decodes.
 */
package io.telvador.finelo.navigation

@kotlinx.serialization.Serializable
data class CompleteNavigationParams(
    val lessonId: String = "",
    val reviewDone: Boolean = false,
    val questDone: Boolean = false,
    val streakUpdated: Boolean = false,
)
