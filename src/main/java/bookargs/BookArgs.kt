/*
 * Serializable argument bundles for the book screens: a book's card data, one chapter with its
 * read flag, a chapter list with the current chapter, and the finished-reading screen's input.
 */
package bookargs

import kotlinx.serialization.Serializable

@Serializable
data class BookDetailsArgs(val id: String, val title: String, val author: String, val coverUrl: String, val category: String, val rating: Float)

@Serializable
data class ChapterArgs(val id: String, val title: String, val isRead: Boolean)

/**
 * Holds the book's own fields plus a chapter position, so one object can open a chapter list
 * already pointed at chapterId.
 */
@Serializable
data class ChaptersArgs(
    val bookId: String,
    val title: String,
    val author: String,
    val category: String,
    val coverUrl: String,
    val chapterId: String,
    val chapterNumber: Int,
    val chaptersCount: Int,
    val chapters: List<ChapterArgs>,
)

@Serializable
data class ReadingCompletedArgs(val bookId: String, val title: String, val isFromLibrary: Boolean)
