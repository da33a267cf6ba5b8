/*
 * Navigation route whose only argument is a CompleteQuestParams. typeMap pairs that argument's
 * Kotlin type with an ArgsType built on the default Json, which type-safe navigation needs for
 * non-primitive arguments.
 */
package io.telvador.finelo.quests.presentation.navigation

import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import navtype.ArgsType
import questparams.CompleteQuestParams
import navigation.NavRoute

@Serializable
internal data class QuestUpdateRoute(
    val args: CompleteQuestParams
) : NavRoute {

    companion object {
        // Navigation type mapping for the serialized route arguments
        val typeMap = mapOf(typeOf<CompleteQuestParams>() to ArgsType(Json, 14))
    }
}
