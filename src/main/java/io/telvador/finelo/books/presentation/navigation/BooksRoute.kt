/*
 * Defines the serializable navigation destinations of the books feature, each carrying a single
 * argument object. BookDetailsRoute and ReadingCompletedRoute also expose a typeMap that pairs
 * their argument type with a JsonNavType, so navigation can store that object as JSON.
 */
package io.telvador.finelo.books.presentation.navigation

import bookargs.BookDetailsArgs
import bookargs.ChaptersArgs
import bookargs.ReadingCompletedArgs

import kotlin.reflect.typeOf

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import navtype.JsonNavType

import navigation.NavRoute

@Serializable
sealed interface BooksRoute : NavRoute {
    @Serializable
    data class BookDetailsRoute(val args: BookDetailsArgs) : BooksRoute {
        companion object {
            /**
             * Callers pass this map to toRoute when reading the route back from a
             * SavedStateHandle, as BookDetailsViewModel does.
             */
            val typeMap = mapOf(typeOf<BookDetailsArgs>() to JsonNavType(Json, 3))
        }
    }

    @Serializable
    data class BookChaptersRoute(val args: ChaptersArgs) : BooksRoute

    @Serializable
    data class BookReadingRoute(val args: ChaptersArgs) : BooksRoute

    @Serializable
    data class ReadingCompletedRoute(val args: ReadingCompletedArgs) : BooksRoute {
        companion object {
            val typeMap = mapOf(typeOf<ReadingCompletedArgs>() to JsonNavType(Json, 5))
        }
    }
}
