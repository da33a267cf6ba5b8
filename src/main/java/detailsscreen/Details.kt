/*
 * Defines the book details screen's state, actions and navigation results.
 */
package detailsscreen

import bookargs.ChaptersArgs
import bookdata.BookChapter

/**
 * description is nullable and may stay null. The other display fields are always set.
 */
data class BookDetailsUiState(
    val bookId: String,
    val isLoading: Boolean,
    val title: String,
    val author: String,
    val coverUrl: String,
    val description: String?,
    val category: String,
    val duration: String,
    val rating: Float,
    val chapters: List<BookChapter>,
    val tags: List<String>,
)

/**
 * The actions of the details screen: continue reading, go back, or open a chapter.
 */
sealed interface BookDetailsAction
data object ContinueReadingClicked : BookDetailsAction
data object BackClicked : BookDetailsAction
data class ChapterClicked(val chapterId: String) : BookDetailsAction

/**
 * hasChanges tells the previous screen whether this one changed anything.
 */
data class NavigateBack(val hasChanges: Boolean)
/**
 * Opens the chapter reader with the full ChaptersArgs.
 */
data class OpenChapter(val args: ChaptersArgs)
