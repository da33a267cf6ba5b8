/*
 * Backs the book details screen: it seeds state from the navigation arguments, loads the chapter
 * list in a coroutine and clears the loading flag when that coroutine ends. Actions either open a
 * chapter, with ChaptersArgs built from the current state by toRouteArgs, or go back carrying
 * hasChanges. Chapter-based actions depend on the loaded list, because chapter indices are taken
 * from it.
 */
package io.telvador.finelo.books.presentation.screen.details

import analytics.AnalyticsManager

import bookargs.BookDetailsArgs
import bookargs.ChapterArgs
import bookargs.ChaptersArgs

import detailsscreen.BackClicked
import detailsscreen.BookDetailsAction
import detailsscreen.BookDetailsUiState
import detailsscreen.ChapterClicked
import detailsscreen.ContinueReadingClicked
import detailsscreen.NavigateBack
import detailsscreen.OpenChapter

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute

import io.telvador.finelo.books.presentation.navigation.BooksRoute

import kotlinx.coroutines.launch

import bookdata.BooksRepository

import result.ResultError
import result.ResultSuccess

import io.telvador.finelo.core.presentation.BaseViewModel

class BookDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val booksRepository: BooksRepository,
    private val analyticsManager: AnalyticsManager,
) : BaseViewModel<BookDetailsUiState>(
    initialState = BookDetailsUiState("", true, "", "", "", null, "", "", 0f, emptyList(), emptyList()),
) {
    /**
     * This value is sent with NavigateBack when the user goes back.
     */
    var hasChanges = false

    private val args: BookDetailsArgs =
        savedStateHandle.toRoute<BooksRoute.BookDetailsRoute>(BooksRoute.BookDetailsRoute.typeMap).args

    init {
        updateState { copy(bookId = args.id, title = args.title, author = args.author, coverUrl = args.coverUrl) }
        // invokeOnCompletion runs whether the load finishes, throws or is cancelled, so isLoading
        // is cleared in each case.
        viewModelScope.launch { loadBookDetails() }.invokeOnCompletion {
            updateState { copy(isLoading = false) }
        }
    }

    suspend fun loadBookDetails() {
        // ResultError and any other non-success result leave chapters as the empty initial list.
        when (val result = booksRepository.getBookDetails(args.id)) {
            is ResultError -> Unit
            is ResultSuccess -> updateState { copy(chapters = result.data.chapters) }
            else -> Unit
        }
    }

    /**
     * Combines the current state with category from the original args. chapterNumber must be a
     * valid index into chapters. For example, with 5 chapters and chapterNumber 2, it passes the
     * third chapter's id, 2 and 5.
     */
    fun toRouteArgs(chapterNumber: Int): ChaptersArgs {
        val chapters = state.value.chapters

        return ChaptersArgs(
            state.value.bookId,
            state.value.title,
            state.value.author,
            args.category,
            state.value.coverUrl,
            chapters[chapterNumber].id,
            chapterNumber,
            chapters.size,
            chapters.map { ChapterArgs(it.id, it.title, it.isRead) },
        )
    }

    fun onAction(action: BookDetailsAction) {
        when (action) {
            ContinueReadingClicked -> {
                // With no chapters loaded there is nothing to open.
                if (state.value.chapters.isEmpty()) return
                // This picks the first unread chapter, or the first chapter if all are read. For
                // example, read flags [true, true, false] give 2, and [true, true] give -1, which
                // becomes 0.
                val routeArgs = toRouteArgs(
                    chapterNumber = state.value.chapters
                        .indexOfFirst { !it.isRead }
                        .takeIf { it != -1 } ?: 0,
                )

                sendEvent(OpenChapter(routeArgs))
                viewModelScope.launch { analyticsManager.trackReadingStarted(args.id) }
            }

            BackClicked -> {
                sendEvent(NavigateBack(hasChanges))
            }

            is ChapterClicked -> {
                // The zero-based position in the loaded list is used as the chapter number for
                // toRouteArgs.
                val chapterNumber = state.value.chapters.indexOfFirst { it.id == action.chapterId }
                val routeArgs = toRouteArgs(chapterNumber = chapterNumber)

                sendEvent(OpenChapter(routeArgs))
            }

            else -> Unit
        }
    }
}
