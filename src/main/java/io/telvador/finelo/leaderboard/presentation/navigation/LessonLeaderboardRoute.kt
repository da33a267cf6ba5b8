/*
 * Navigation destination for a lesson leaderboard that carries a CompleteNavigationParams
 * argument.
 */
package io.telvador.finelo.leaderboard.presentation.navigation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import io.telvador.finelo.navigation.CompleteNavigationParams
import navigation.NavRoute
import navtype.NavArgumentSpec
import kotlin.reflect.typeOf

@Serializable
data class LessonLeaderboardRoute(val args: CompleteNavigationParams) : NavRoute {
    companion object {
        // Navigation type for the custom argument class
        val typeMap = mapOf(
            typeOf<CompleteNavigationParams>() to NavArgumentSpec(Json, 10),
        )
    }
}
