/*
 * Serializable, argument-free navigation destinations for the leaderboard area: a root route and
 * its home screen.
 */
package io.telvador.finelo.leaderboard.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
sealed interface LeaderboardRoute : NavRoute {
    @Serializable
    data object LeaderboardRootRoute : LeaderboardRoute

    @Serializable
    data object LeaderboardHomeRoute : LeaderboardRoute
}
