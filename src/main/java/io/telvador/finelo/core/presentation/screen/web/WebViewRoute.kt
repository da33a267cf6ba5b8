/*
 * Serializable navigation route that carries a web URL and an optional title.
 */
package io.telvador.finelo.core.presentation.screen.web

import kotlinx.serialization.Serializable
import navigation.NavRoute

@Serializable
internal data class WebViewRoute(
    val url: String,
    val title: String? = null,
) : NavRoute
