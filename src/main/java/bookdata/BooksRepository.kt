/*
 * Reads books, bestsellers, book details, chapter texts and completed chapter ids from the
 * backend, and posts chapter progress, finished books and ratings. Each method is one backend get
 * or post on a fixed path, with the ids placed into the query string. Only getBestsellers and
 * getBookDetails go through resultOf and hand back a Result. The other reads return the backend's
 * value directly. The three posts share the BookMark body and fill different fields of it.
 */
package bookdata

import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable
import result.Result
import result.resultOf

@Serializable
data class Book(val id: String, val title: String, val author: String, val coverUrl: String, val category: String, val rating: Float)

@Serializable
data class BookChapter(val id: String, val title: String, val isRead: Boolean)

@Serializable
data class BookDetails(val id: String, val chapters: List<BookChapter>)

/**
 * One body for three posts: completeChapter fills chapterId, markAsCompleted sends only bookId,
 * and rateBook sends only rating, so the fields left out keep their null defaults.
 */
@Serializable
data class BookMark(val bookId: String, val chapterId: String? = null, val rating: Int? = null)

/**
 * Wraps the chapter text the backend returns, so getChapterText can read its text field.
 */
@Serializable
data class ChapterText(val text: String)

/** Books, their chapters and texts, ratings and the user's reading progress, on the backend. */
class BooksRepository(private val backend: BackendClient) {
    /**
     * Gives the list as the backend returns it, without a Result wrapper.
     */
    suspend fun getBooks(): List<Book> = backend.get("books")

    /**
     * Goes through resultOf, so callers get a Result here rather than the bare list.
     */
    suspend fun getBestsellers(): Result<List<Book>> = resultOf { backend.get("books/bestsellers") }

    suspend fun getBookDetails(bookId: String): Result<BookDetails> = resultOf { backend.get("books/details?id=$bookId") }

    /**
     * Asks for a ChapterText and returns only its text string.
     */
    suspend fun getChapterText(bookId: String, chapterId: String): String =
        backend.get<ChapterText>("books/chapter?id=$bookId&chapter=$chapterId").text

    /**
     * Returns the ids of the chapters the backend has stored as completed for this book.
     */
    suspend fun getCompletedChapterIds(bookId: String): List<String> = backend.get("books/progress?id=$bookId")

    suspend fun completeChapter(bookId: String, chapterId: String): Unit = backend.post("books/progress", BookMark(bookId, chapterId))

    suspend fun markAsCompleted(bookId: String): Unit = backend.post("books/completed", BookMark(bookId))

    suspend fun rateBook(bookId: String, rating: Int): Unit = backend.post("books/rating", BookMark(bookId, rating = rating))
}
