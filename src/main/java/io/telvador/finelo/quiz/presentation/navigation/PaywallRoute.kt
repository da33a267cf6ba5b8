/*
 * Sealed, serializable route type with two parameterless paywall destinations, each declared as a
 * QuizRoute.
 */
package io.telvador.finelo.quiz.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
internal sealed interface PaywallRoute : NavRoute {
    @Serializable
    data object PaywallFreeTrialGuideRoute : QuizRoute

    @Serializable
    data object PaywallSubscriptionOffersRoute : QuizRoute

    companion object
}
