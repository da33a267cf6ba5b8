package routing

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavType
import androidx.navigation.toRoute
import kotlin.reflect.KClass
import kotlin.reflect.KType

/** Reads a route back from the SavedStateHandle that navigation filled for it. */
object RouteArgsDecoder {
    /** The route of [routeClass], its custom arguments decoded by [typeSerializers]. */
    @Suppress("UNUSED_PARAMETER")
    inline fun <reified T : Any> decode(state: SavedStateHandle, routeClass: KClass<T>, typeSerializers: Map<KType, NavType<*>>): T =
        state.toRoute<T>(typeSerializers)
}
