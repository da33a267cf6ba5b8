/*
 * Serializable arguments that open a lesson, marking a learning-path origin or a review.
 */
package io.telvador.finelo.lesson.presentation.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LessonArgs(
    val isFromLearningPath: Boolean,
    val title: String,
    val description: String,
    val lessonId: String,
    val imageUrl: String,
    val isReview: Boolean,
)
