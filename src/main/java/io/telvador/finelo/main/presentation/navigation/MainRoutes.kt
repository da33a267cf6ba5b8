/*
 * Returns the main screen route with its default arguments.
 */
package io.telvador.finelo.main.presentation.navigation

import navigation.NavRoute

object MainRoutes {
    fun home(): NavRoute = MainScreenRoute()
}
