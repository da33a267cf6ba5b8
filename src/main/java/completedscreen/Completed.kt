/*
 * Defines the finished-reading screen's state, its actions, and navigation targets such as home,
 * close and opening a bestseller.
 */
package completedscreen

import bookargs.BookDetailsArgs
import bookdata.Book

/**
 * selectedRating stays null until a rating is picked.
 */
data class ReadingCompletedUiState(val title: String = "", val foundBestsellers: List<Book> = emptyList(), val selectedRating: Int? = null)

sealed interface ReadingCompletedAction
data class BookClicked(val book: Book) : ReadingCompletedAction
data class RatingSelected(val rating: Int) : ReadingCompletedAction
data object HomeClicked : ReadingCompletedAction
data object CloseClicked : ReadingCompletedAction

data object NavigateHome
/**
 * isFromLibrary comes from ReadingCompletedArgs and lets close return to the right place.
 */
data class Close(val isFromLibrary: Boolean)
data class OpenBookDetails(val args: BookDetailsArgs)
