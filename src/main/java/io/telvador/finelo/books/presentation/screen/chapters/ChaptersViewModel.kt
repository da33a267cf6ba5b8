/*
 * Fills the chapters screen state from its navigation arguments once, at construction, and records
 * that the chapters list was opened.
 */
package io.telvador.finelo.books.presentation.screen.chapters

import analytics.AnalyticsManager

import bookargs.ChaptersArgs

import chapterscreen.ChaptersUiState

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import io.telvador.finelo.books.presentation.navigation.toChaptersArgs

import kotlinx.coroutines.launch

import io.telvador.finelo.core.presentation.BaseViewModel

class ChaptersViewModel(
    savedStateHandle: SavedStateHandle,
    private val analyticsManager: AnalyticsManager,
) : BaseViewModel<ChaptersUiState>(
    initialState = ChaptersUiState("", emptyList()),
) {
    /**
     * This is declared above init so it is already set when init reads it, because Kotlin runs
     * property initializers and init blocks in source order.
     */
    private val args: ChaptersArgs = savedStateHandle.toChaptersArgs()

    init {
        updateState { copy(title = args.title, chapters = args.chapters) }
        // Tracking runs in viewModelScope, so it is cancelled if the ViewModel is cleared before
        // it finishes.
        viewModelScope.launch { analyticsManager.trackChaptersOpened(args.bookId) }
    }
}
