package navtype

import kotlinx.serialization.json.Json
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The KType key must match the route property's type exactly, nullability included.
 */
object NavArg {
    /** The type map of a route whose argument is a [T]. */
    inline fun <reified T> spec(json: Json): Map<KType, NavArgumentSpec> = mapOf(typeOf<T>() to NavArgumentSpec(json))
}
