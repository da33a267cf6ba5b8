/*
 * Serializable onboarding destinations under one sealed type: a root route plus welcome, level,
 * skills, lesson-loading and chapters steps, each an argument-free data object carrying no state.
 */
package io.telvador.finelo.onboarding.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
sealed interface OnboardingRoute : NavRoute {

    @Serializable
    data object OnboardingRootRoute : OnboardingRoute

    @Serializable
    data object Welcome : OnboardingRoute

    @Serializable
    data object Level : OnboardingRoute

    @Serializable
    data object Skills : OnboardingRoute

    @Serializable
    data object LessonLoading : OnboardingRoute

    @Serializable
    data object Chapters : OnboardingRoute
}
