/*
 * Declares a serializable singleton navigation route that carries no arguments.
 */
package io.telvador.finelo.welcome.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
internal data object WelcomeRoute : NavRoute
