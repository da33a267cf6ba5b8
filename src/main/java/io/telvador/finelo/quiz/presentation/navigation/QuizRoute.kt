/*
 * Sealed, serializable set of seven parameterless quiz destinations. Each one is a data object, so
 * a route is identified by its type alone and serializes with no fields. A when over QuizRoute can
 * therefore be exhaustive.
 */
package io.telvador.finelo.quiz.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
internal sealed interface QuizRoute : NavRoute {
    @Serializable
    data object QuizRootRoute : QuizRoute

    @Serializable
    data object QuizSummaryRoute : QuizRoute

    @Serializable
    data object QuizQuestionsRoute : QuizRoute

    @Serializable
    data object QuizGenderRoute : QuizRoute

    @Serializable
    data object QuizAgeRoute : QuizRoute

    @Serializable
    data object QuizJourneyPlanRoute : QuizRoute

    @Serializable
    data object QuizLearningExperienceRoute : QuizRoute

    companion object
}
