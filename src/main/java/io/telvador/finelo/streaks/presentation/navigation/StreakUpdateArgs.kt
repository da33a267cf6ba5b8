/*
 * Reads ReviewNavigationParams from the streak update route using that route's type map.
 */
package io.telvador.finelo.streaks.presentation.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import review.ReviewNavigationParams

fun SavedStateHandle.streakUpdateArgs(): ReviewNavigationParams = toRoute<StreakUpdateRoute>(StreakUpdateRoute.typeMap).args
