/*
 * Serializable navigation route that carries a ReviewNavigationParams value as its one argument.
 * The companion typeMap pairs that argument's type with a NavArgumentSpec built from Json and 20,
 * so the navigation setup can encode and decode the custom type.
 */
package io.telvador.finelo.streaks.presentation.navigation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import review.ReviewNavigationParams
import navigation.NavRoute
import navtype.NavArgumentSpec

@Serializable
data class StreakUpdateRoute(val args: ReviewNavigationParams) : NavRoute {
    companion object {
        val typeMap: Map<KType, NavArgumentSpec> = mapOf(
            typeOf<ReviewNavigationParams>() to NavArgumentSpec(Json, 20)
        )
    }
}
