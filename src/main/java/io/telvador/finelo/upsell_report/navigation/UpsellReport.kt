/*
 * Declares a serializable singleton navigation route that carries no arguments.
 */
package io.telvador.finelo.upsell_report.navigation

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
internal data object UpsellReport : NavRoute
