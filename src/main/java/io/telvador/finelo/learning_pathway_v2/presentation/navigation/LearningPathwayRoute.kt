package io.telvador.finelo.learning_pathway_v2.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

/** The quiz lesson's screens, each carrying its content as a JSON [argument]. */
@Serializable
sealed interface LearningPathwayRoute : NavRoute {
    /**
     * The content travels as a JSON string, so these routes need no custom navigation type.
     */
    @Serializable
    data class QuizLessonLoading(val argument: String) : LearningPathwayRoute

    @Serializable
    data class QuizLessonScreen(val argument: String) : LearningPathwayRoute

    @Serializable
    data class QuizLessonResults(val argument: String) : LearningPathwayRoute
}
