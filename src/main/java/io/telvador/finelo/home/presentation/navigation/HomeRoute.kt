/*
 * Serializable, argument-free navigation destinations for the home area: a root route and its
 * screen.
 */
package io.telvador.finelo.home.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
sealed interface HomeRoute : NavRoute {
    @Serializable
    data object HomeRootRoute : HomeRoute

    @Serializable
    data object HomeScreenRoute : HomeRoute
}
