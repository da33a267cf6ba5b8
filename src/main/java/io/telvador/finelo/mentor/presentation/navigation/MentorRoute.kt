/*
 * Serializable mentor destinations: argument-free root and home singleton routes sharing one
 * sealed type.
 */
package io.telvador.finelo.mentor.presentation.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
sealed interface MentorRoute : NavRoute {

    @Serializable
    data object MentorRootRoute : MentorRoute

    @Serializable
    data object MentorHomeRoute : MentorRoute
}
