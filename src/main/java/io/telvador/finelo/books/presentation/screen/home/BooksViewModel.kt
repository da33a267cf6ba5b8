/*
 * Loads the book list once, when the view model is created. The state is marked as loading before
 * the repository call, and the flag is cleared in the same update that stores the fetched books.
 */
package io.telvador.finelo.books.presentation.screen.home

import androidx.lifecycle.viewModelScope
import bookdata.BooksRepository
import analytics.AnalyticsManager
import kotlinx.coroutines.launch
import viewmodel.BaseViewModel
import bookshome.BooksUiState

class BooksViewModel(
    private val booksRepository: BooksRepository,
    analyticsManager: AnalyticsManager
) : BaseViewModel<BooksUiState, BooksAction>(BooksUiState(false, false, emptyList())) {

    init {
        updateState { it.copy(isLoading = true) }
        viewModelScope.launch {
            val books = booksRepository.getBooks()
            updateState { it.copy(isLoading = false, books = books) }
        }
    }
}
