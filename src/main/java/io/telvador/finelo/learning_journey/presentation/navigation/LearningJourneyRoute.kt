/*
 * Declares the learning journey's navigation destinations as one sealed hierarchy of serializable
 * routes, so each route can be type-checked when navigating and rebuilt from saved state.
 */
package io.telvador.finelo.learning_journey.presentation.navigation

import io.telvador.finelo.learning_journey.presentation.screens.details.LearningPathDetailsArgs
import navigation.NavRoute
import io.telvador.finelo.navigation.serializableNavType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

@Serializable
sealed interface LearningJourneyRoute : NavRoute {

    /**
     * The flag defaults to false, so navigating without it treats the screen as not opened from
     * onboarding.
     */
    @Serializable
    data class LearningPaths(
        val isOpenedFromOnboarding: Boolean = false,
    ) : LearningJourneyRoute

    /**
     * Because its argument is a custom class, readers must pass typeMap to toRoute.
     */
    @Serializable
    data class LearningPathDetails(
        val args: LearningPathDetailsArgs
    ) : LearningJourneyRoute {
        companion object {
            // Nav type used to read the custom args type from the saved state
            val typeMap = mapOf(typeOf<LearningPathDetailsArgs>() to serializableNavType<LearningPathDetailsArgs>(Json))
        }
    }

    @Serializable
    data object LearningJourneyRootRoute : LearningJourneyRoute
}
