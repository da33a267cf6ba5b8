/*
 * Serializable main-screen destination carrying one activation flag, false unless the caller sets
 * it.
 */
package io.telvador.finelo.main.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
internal data class MainScreenRoute(
    val treatAsActivated: Boolean = false,
) : NavRoute
