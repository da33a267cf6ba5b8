package io.telvador.finelo.books.presentation.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import bookargs.ChaptersArgs
import booknav.ChapterItem
import kotlinx.serialization.json.Json
import navtype.JsonNavType
import kotlin.reflect.typeOf

/** The navigation type that carries [ChaptersArgs] in the chapters and reading routes. */
val chaptersTypeMap = mapOf(typeOf<ChaptersArgs>() to JsonNavType(Json))

/**
 * Uses the same type map as the route registration; without it toRoute can't decode the
 * ChaptersArgs argument.
 */
fun SavedStateHandle.toChaptersArgs(): ChaptersArgs = toRoute<BooksRoute.BookChaptersRoute>(chaptersTypeMap).args

/** The book a reading screen shows, with its chapters. */
data class BooksNavArgs(
    val bookId: String,
    val bookName: String,
    val bookAuthor: String,
    val bookType: String,
    val imagePath: String,
    val chapters: List<ChapterItem>,
) {
    companion object {
        /**
         * The reading route's title, author, category and cover URL become bookName, bookAuthor,
         * bookType and imagePath; chapters keep id, title and read flag.
         */
        fun decode(handle: SavedStateHandle): BooksNavArgs = handle.toRoute<BooksRoute.BookReadingRoute>(chaptersTypeMap).args.let {
            BooksNavArgs(it.bookId, it.title, it.author, it.category, it.coverUrl, it.chapters.map { c -> ChapterItem(c.id, c.title, c.isRead) })
        }
    }
}
