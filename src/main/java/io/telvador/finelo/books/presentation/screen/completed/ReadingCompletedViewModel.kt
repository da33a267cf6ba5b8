/*
 * Drives the reading-completed screen: it reads its arguments from the saved navigation state,
 * sets the title, and starts two independent coroutines, one to mark the book completed and one to
 * load bestsellers. handleAction turns UI actions into state updates, repository calls and
 * one-shot events. A suggested book can only be opened after the bestseller list has loaded,
 * because the clicked book is looked up in that list.
 */
package io.telvador.finelo.books.presentation.screen.completed

import analytics.AnalyticsManager

import bookargs.BookDetailsArgs
import bookargs.ReadingCompletedArgs

import completedscreen.BookClicked
import completedscreen.Close
import completedscreen.CloseClicked
import completedscreen.HomeClicked
import completedscreen.NavigateHome
import completedscreen.OpenBookDetails
import completedscreen.RatingSelected
import completedscreen.ReadingCompletedAction
import completedscreen.ReadingCompletedUiState

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute

import io.telvador.finelo.books.presentation.navigation.BooksRoute

import kotlinx.coroutines.launch

import bookdata.BooksRepository

import result.ResultSuccess

import io.telvador.finelo.core.presentation.BaseViewModel

class ReadingCompletedViewModel(
    savedStateHandle: SavedStateHandle,
    private val booksRepository: BooksRepository,
    private val analyticsManager: AnalyticsManager,
) : BaseViewModel<ReadingCompletedUiState>(
    initialState = ReadingCompletedUiState(),
) {
    /**
     * The route's typeMap is needed because ReadingCompletedArgs is decoded through the JSON nav
     * type rather than a built-in argument type.
     */
    private val args: ReadingCompletedArgs =
        savedStateHandle.toRoute<BooksRoute.ReadingCompletedRoute>(BooksRoute.ReadingCompletedRoute.typeMap).args

    init {
        updateState { copy(title = args.title) }
        // This runs concurrently with the bestseller request below, and neither coroutine waits
        // for the other.
        viewModelScope.launch { booksRepository.markAsCompleted(args.bookId) }
        viewModelScope.launch {
            val result = booksRepository.getBestsellers()
            // Any result other than ResultSuccess leaves foundBestsellers at its initial value.
            if (result is ResultSuccess) {
                updateState { copy(foundBestsellers = result.data) }
            }
        }
    }

    fun handleAction(action: ReadingCompletedAction) {
        when (action) {
            is BookClicked -> {
                val bookId = args.bookId
                // The clicked book is matched by id against the loaded list, so the details
                // arguments are built from that list's entry. With no match, no event or analytics
                // call is made.
                val nextBook = state.value.foundBestsellers.find { it.id == action.book.id }

                if (nextBook != null) {
                    val detailsArgs = BookDetailsArgs(
                        id = nextBook.id,
                        title = nextBook.title,
                        author = nextBook.author,
                        coverUrl = nextBook.coverUrl,
                        category = nextBook.category,
                        rating = nextBook.rating,
                    )

                    sendEvent(OpenBookDetails(detailsArgs))

                    viewModelScope.launch {
                        // Analytics receives both the finished book's id and the id of the book
                        // being opened next.
                        analyticsManager.trackNextBookOpened(bookId, detailsArgs.id)
                    }
                }
            }

            is RatingSelected -> {
                // The selection is shown at once, before the rating request runs, and nothing here
                // reverts it if the request fails.
                updateState { copy(selectedRating = action.rating) }
                viewModelScope.launch { booksRepository.rateBook(args.bookId, action.rating) }
            }

            HomeClicked -> {
                sendEvent(NavigateHome)
            }

            CloseClicked -> {
                // Close carries isFromLibrary, taken unchanged from the navigation arguments.
                sendEvent(Close(args.isFromLibrary))
            }
        }
    }
}
