/*
 * Argument-free, serializable navigation destination for the subscription screen.
 */
package io.telvador.finelo.subscription.presentation.navigation

import navigation.NavRoute
import kotlinx.serialization.Serializable

@Serializable
internal data object SubscriptionRoute : NavRoute
