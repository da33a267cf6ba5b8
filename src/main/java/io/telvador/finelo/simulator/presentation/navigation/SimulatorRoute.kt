/*
 * Declares the simulator's type-safe navigation destinations as a serializable sealed hierarchy of
 * NavRoute. Object routes carry no arguments. Each data class route wraps one custom argument type
 * and gives a companion typeMap that pairs that type's KType with a NavArgumentSpec built on the
 * default Json, so navigation can encode and decode the argument.
 */
package io.telvador.finelo.simulator.presentation.navigation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import guide.GuideSelection
import navigation.NavRoute
import trading.AssetDetails
import trading.BrokerageArgs
import trading.OrderArgs
import trading.OrderCompleteArgs
import navtype.NavArgumentSpec
import kotlin.reflect.typeOf

@Serializable
sealed interface SimulatorRoute : NavRoute {
    /**
     * Data objects serialize with no fields, so these routes need no typeMap.
     */
    @Serializable
    data object RootRoute : SimulatorRoute

    @Serializable
    data object HomeRoute : SimulatorRoute

    /**
     * typeMap must be passed when this route is registered, or its BrokerageArgs argument
     * can't be encoded.
     */
    @Serializable data class BrokerageRoute(val args: BrokerageArgs) : SimulatorRoute {
        companion object {
            /**
             * typeOf captures the exact KType, so the key matches only non-null BrokerageArgs and
             * not a nullable variant.
             */
            val typeMap = mapOf(typeOf<BrokerageArgs>() to NavArgumentSpec(Json))
        }
    }

    @Serializable
    data object DiscoveryRoute : SimulatorRoute

    /**
     * TradingRoute, OrderRoute, OrderCompleteRoute and GuideLessonRoute follow the same pattern.
     * Because each key is a different argument type, every route must be registered with its own
     * typeMap.
     */
    @Serializable data class TradingRoute(val args: AssetDetails) : SimulatorRoute {
        companion object {
            val typeMap = mapOf(typeOf<AssetDetails>() to NavArgumentSpec(Json))
        }
    }

    @Serializable data class OrderRoute(val args: OrderArgs) : SimulatorRoute {
        companion object {
            val typeMap = mapOf(typeOf<OrderArgs>() to NavArgumentSpec(Json))
        }
    }

    @Serializable data class OrderCompleteRoute(val args: OrderCompleteArgs) : SimulatorRoute {
        companion object {
            val typeMap = mapOf(typeOf<OrderCompleteArgs>() to NavArgumentSpec(Json))
        }
    }

    @Serializable data class GuideLessonRoute(val args: GuideSelection) : SimulatorRoute {
        companion object {
            val typeMap = mapOf(typeOf<GuideSelection>() to NavArgumentSpec(Json))
        }
    }
}
