/*
 * Returns the welcome flow's start route, the WelcomeRoute object.
 */
package io.telvador.finelo.welcome.presentation.navigation

import navigation.NavRoute

object WelcomeRoutes {
    fun start(): NavRoute = WelcomeRoute
}
