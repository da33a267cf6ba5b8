/*
 * Serializable navigation destinations for authentication: a root route and the login screen
 * route.
 */
package io.telvador.finelo.auth.presentation.navigation

import navigation.NavRoute
import kotlinx.serialization.Serializable

@Serializable
sealed interface AuthRoute : NavRoute {

    @Serializable
    data object AuthRootRoute : AuthRoute

    @Serializable
    data object LoginScreenRoute : AuthRoute

    companion object Companion
}
