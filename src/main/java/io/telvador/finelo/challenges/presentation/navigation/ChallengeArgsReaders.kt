/*
 * Reads ChallengeArgs back out of a SavedStateHandle for the details and active challenge routes.
 * Both use one JSON type map.
 */
package io.telvador.finelo.challenges.presentation.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import model.ChallengeArgs
import navtype.JsonNavType
import serialization.AppJson
import kotlin.reflect.typeOf

/** The navigation type that carries [ChallengeArgs] in the challenge routes. */
val challengeArgsTypeMap = mapOf(typeOf<ChallengeArgs>() to JsonNavType(AppJson.json))

/**
 * toRoute needs this type map to decode the custom ChallengeArgs argument.
 */
fun SavedStateHandle.challengeDetailsArgs(): ChallengeArgs = toRoute<ChallengesRoute.ChallengeDetailsRoute>(challengeArgsTypeMap).args

fun SavedStateHandle.activeChallengeArgs(): ChallengeArgs = toRoute<ChallengesRoute.ActiveChallengeRoute>(challengeArgsTypeMap).args
