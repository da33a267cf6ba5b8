/*
 * Argument and screen state for one learning path's details. The state starts as loading, with no
 * path.
 */
package io.telvador.finelo.learning_journey.presentation.screens.details

import io.telvador.finelo.learning_journey.domain.repository.LearningPath
import kotlinx.serialization.Serializable

@Serializable
data class LearningPathDetailsArgs(val learningPathId: String)

data class LearningPathDetailsState(val path: LearningPath? = null, val isLoading: Boolean = true)
