/*
 * Declares the serializable navigation destinations of the challenges flow as one sealed
 * hierarchy, so a when over a route can cover every case. The task-result route is the only one
 * here that carries a ChallengeResult, and its companion supplies the type map needed to decode
 * it.
 */
package io.telvador.finelo.challenges.presentation.navigation

import kotlinx.serialization.Serializable
import model.ChallengeArgs
import challengeresult.ChallengeResult
import navigation.NavRoute
import navtype.JsonNavType
import serialization.AppJson
import kotlin.reflect.typeOf

@Serializable
sealed interface ChallengesRoute : NavRoute {
    @Serializable
    data class ChallengeDetailsRoute(
        val args: ChallengeArgs,
    ) : ChallengesRoute
    
    @Serializable
    data class ChallengeTaskRoute(
        val challengeId: String,
        val taskId: String,
    ) : ChallengesRoute
    
    @Serializable
    data class ActiveChallengeRoute(
        val args: ChallengeArgs,
    ) : ChallengesRoute
    
    @Serializable
    data class ChallengeTaskResultRoute(
        val args: ChallengeResult,
    ) : ChallengesRoute {
        /**
         * toRoute for this route must receive this map, as ChallengeTaskResultViewModel does, so
         * the ChallengeResult argument has a nav type to read it with.
         */
        companion object {
            // Nav type used to pass ChallengeResult as a route argument.
            val typeMap = mapOf(typeOf<ChallengeResult>() to JsonNavType(AppJson.json, 7))
        }
    }
}
