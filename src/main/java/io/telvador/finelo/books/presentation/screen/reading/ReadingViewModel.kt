/*
 * Backs the reading screen for one book, whose data is decoded from the navigation arguments in
 * the saved state. Chapter actions carry a chapter index, which is mapped to a chapter id through
 * the ordered id list. Chapter texts are fetched lazily into an index-keyed cache, and a copy of
 * the cache is published to the UI state. The completed chapter ids load once at startup and are
 * appended to locally when a chapter finishes. That list drives the completion flags in the
 * chapters effect. Navigation and the audio screen are requested through one-shot effects, and
 * analytics calls run in their own coroutines.
 */
package io.telvador.finelo.books.presentation.screen.reading

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import bookdata.BooksRepository
import io.telvador.finelo.books.presentation.navigation.BooksNavArgs
import booknav.ChapterItem
import booknav.ReadingAudioArgs
import bookreading.ReadingAction
import bookreading.ReadingEffect
import bookreading.ReadingUiState
import analytics.AnalyticsManager
import viewmodel.BaseViewModel
import kotlinx.coroutines.launch

class ReadingViewModel(
    savedStateHandle: SavedStateHandle,
    private val booksRepository: BooksRepository,
    private val analyticsManager: AnalyticsManager
) : BaseViewModel<ReadingUiState, ReadingEffect>(ReadingUiState()) {

    /**
     * Forwarded both with the back-navigation effect and inside the audio screen arguments.
     */
    private var isAudioOn: Boolean = false

    private val bookArgs = BooksNavArgs.decode(savedStateHandle)
    /**
     * Keeps the ids in nav-argument order, so position i holds the id for chapter index i. The
     * list is presized to the chapter count.
     */
    private val chapterIds = ArrayList<String>(bookArgs.chapters.size).apply {
        bookArgs.chapters.forEach { add(it.id) }
    }

    // Loaded chapter texts by chapter index
    private val pageCache = LinkedHashMap<Int, String>()
    /**
     * Stays empty until the startup load returns, so the chapters list opened before then shows no
     * chapter as completed.
     */
    private var completedChapterIds = emptyList<String>()

    init {
        // The chapter count set here is the upper bound used to clamp next-chapter navigation.
        updateState { it.copy(chaptersCount = chapterIds.size) }
        viewModelScope.launch {
            completedChapterIds = booksRepository.getCompletedChapterIds(bookArgs.bookId)
        }
        // Runs in a separate coroutine so the analytics call doesn't wait on, or block, the
        // completed-ids load.
        viewModelScope.launch {
            analyticsManager.logReadingOpened(bookArgs.bookId)
        }
    }

    fun onAction(action: ReadingAction) {
        when (action) {
            ReadingAction.BackClicked -> sendEffect(ReadingEffect.NavigateBack(isAudioOn))

            is ReadingAction.ChapterShown -> {
                val index = action.index
                // The chapter text is requested only once
                if (pageCache[index] == null) {
                    val bookId = bookArgs.bookId
                    // Throws if the index is outside 0 until the chapter count.
                    val chapterId = chapterIds[index]
                    viewModelScope.launch {
                        pageCache[index] = booksRepository.getChapterText(bookId, chapterId)
                        // Publishes a snapshot of the cache via toMap, so the state holds its own
                        // map rather than the cache that later fetches keep writing to.
                        updateState { it.copy(chapterTexts = pageCache.toMap()) }
                    }
                }
            }

            is ReadingAction.ChapterSelected -> {
                val index = action.index
                updateState { it.copy(currentChapterIndex = index) }
            }

            is ReadingAction.ChapterScrolled -> {
                val index = action.index
                updateState { it.copy(scrolledChapterIndex = index) }
            }

            ReadingAction.ChaptersClicked -> {
                // Chapters are marked by whether they were already completed
                val chapters = bookArgs.chapters.map { chapter ->
                    ChapterItem(chapter.id, chapter.name, completedChapterIds.contains(chapter.id))
                }
                // Sends a copy of the original navigation arguments whose chapters are replaced by
                // items that carry the completion flag.
                sendEffect(ReadingEffect.OpenChapters(bookArgs.copy(chapters = chapters)))
            }

            ReadingAction.MenuClicked -> sendEffect(ReadingEffect.OpenMenu)

            is ReadingAction.NextChapterClicked -> {
                val index = action.index
                viewModelScope.launch {
                    analyticsManager.logChapterSwitched(bookArgs.bookId, index, "forward")
                }
                // Clamps to the last chapter. With 5 chapters, index 2 gives 3, and index 4 gives
                // min(5, 4) = 4, so the last chapter stays current.
                val next = minOf(action.index + 1, uiState.value.chaptersCount - 1)
                updateState { it.copy(currentChapterIndex = next) }
            }

            is ReadingAction.PreviousChapterClicked -> {
                val index = action.index
                viewModelScope.launch {
                    analyticsManager.logChapterSwitched(bookArgs.bookId, index, "back")
                }
                // Clamps to the first chapter. Index 0 gives max(-1, 0) = 0, and index 3 gives 2.
                val previous = maxOf(action.index - 1, 0)
                updateState { it.copy(currentChapterIndex = previous) }
            }

            ReadingAction.DecreaseFontClicked -> {
                // Returning here leaves onAction without emitting any state update once the
                // smallest font size is reached.
                if (uiState.value.textSettings.isMinSize) {
                    return
                }
                updateState { it.copy(textSettings = it.textSettings.decreased()) }
            }

            ReadingAction.IncreaseFontClicked -> {
                // At the largest size the action is ignored, so increased() is only called below
                // the maximum.
                if (uiState.value.textSettings.isMaxSize) {
                    return
                }
                updateState { it.copy(textSettings = it.textSettings.increased()) }
            }

            ReadingAction.ListenClicked -> {
                viewModelScope.launch {
                    analyticsManager.logListenClicked(bookArgs.bookId)
                }
                // Assembled from the book metadata in the navigation arguments plus the current
                // audio flag.
                val audioArgs = ReadingAudioArgs(
                    bookArgs.bookId,
                    bookArgs.bookName,
                    bookArgs.bookAuthor,
                    bookArgs.bookType,
                    bookArgs.imagePath,
                    isAudioOn
                )
                sendEffect(ReadingEffect.OpenAudio(audioArgs))
            }

            is ReadingAction.ChapterFinished -> {
                val chapterId = action.chapterId
                // Skips chapters already known to be complete, so the repository is only asked to
                // complete a chapter that isn't in the local list.
                if (!completedChapterIds.contains(chapterId)) {
                    viewModelScope.launch {
                        booksRepository.completeChapter(bookArgs.bookId, chapterId)
                        // The id is added only after the repository call returns, and a new list
                        // is assigned rather than mutating the old one.
                        completedChapterIds = completedChapterIds + chapterId
                    }
                }
            }

            else -> Unit
        }
    }
}
