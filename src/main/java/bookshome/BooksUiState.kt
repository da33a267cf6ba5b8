/*
 * Holds the book list screen's load flag, error flag and loaded books in one value.
 */
package bookshome

import bookdata.Book

data class BooksUiState(val isLoading: Boolean, val hasError: Boolean, val books: List<Book>)
