/*
 * Serializable navigation destination for the streak calendar, carrying no arguments.
 */
package io.telvador.finelo.streaks.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
data object CalendarRoute : NavRoute
