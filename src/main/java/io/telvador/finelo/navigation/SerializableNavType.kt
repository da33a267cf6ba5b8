package io.telvador.finelo.navigation

import kotlinx.serialization.json.Json
import navtype.JsonNavType

/** The navigation type that carries a [T] argument as JSON. */
@Suppress("UNUSED_TYPE_PARAMETER")
fun <T : Any> serializableNavType(json: Json): JsonNavType = JsonNavType(json)
