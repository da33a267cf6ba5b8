/*
 * Declares the lesson feature's navigation destinations as one serializable sealed hierarchy: an
 * argument-free root plus three screen routes, each carrying a single args object. Each screen
 * route's companion publishes argTypes, which maps the exact KType of its args class to a
 * NavArgumentSpec built on Json. The view models pass that map as typeMap to toRoute so the args
 * can be rebuilt from saved state.
 */
package io.telvador.finelo.lesson.presentation.navigation

import completion.LessonCompleteArgs
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import lesson.LessonReviewArgs
import navigation.LessonScreenArgs
import navigation.NavRoute
import navtype.NavArgumentSpec

@Serializable
sealed interface LessonRoute : NavRoute {
    @Serializable
    data object LessonRootRoute : LessonRoute

    @Serializable
    data class LessonScreenRoute(
        val args: LessonScreenArgs = LessonScreenArgs(),
    ) : LessonRoute {
        companion object {
            val argTypes: Map<KType, NavArgumentSpec> =
                mapOf(
                    typeOf<LessonScreenArgs>() to
                        NavArgumentSpec(
                            Json,
                            2,
                        ),
                )
        }
    }

    @Serializable
    data class LessonCompleteScreenRoute(
        val args: LessonCompleteArgs = LessonCompleteArgs(),
    ) : LessonRoute {
        companion object {
            val argTypes: Map<KType, NavArgumentSpec> =
                mapOf(
                    typeOf<LessonCompleteArgs>() to
                        NavArgumentSpec(
                            Json,
                            0,
                        ),
                )
        }
    }

    /**
     * Unlike the other two screen routes, args has no default value here, so this route can only
     * be created with an explicit LessonReviewArgs.
     */
    @Serializable
    data class LessonReviewScreenRoute(
        val args: LessonReviewArgs,
    ) : LessonRoute {
        companion object {
            val argTypes: Map<KType, NavArgumentSpec> =
                mapOf(
                    typeOf<LessonReviewArgs>() to
                        NavArgumentSpec(
                            Json,
                            1,
                        ),
                )
        }
    }
}
