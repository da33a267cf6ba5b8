/*
 * Defines the reading screen's state, its user actions and the one-off effects it emits.
 * TextSettings keeps the font size as an immutable value. Each font change makes a new copy that
 * is 2 sp smaller or larger. The state keeps chapter texts by index, so chapters that have already
 * been shown keep their text. Effects carry what the next screen needs, such as the audio switch
 * for going back or the args for the audio screen.
 */
package bookreading

import booknav.ReadingAudioArgs
import io.telvador.finelo.books.presentation.navigation.BooksNavArgs

/** The reading text size, in sp, from 12 to 28 in steps of 2. */
data class TextSettings(val size: Int = 16) {
    /**
     * True at 12 or below. A caller can use it to disable the smaller-font control.
     */
    val isMinSize get() = size <= MIN
    /**
     * True at 28 or above. For example, from 26 increased() gives 28, and then this turns true.
     */
    val isMaxSize get() = size >= MAX
    /**
     * Returns a new TextSettings 2 sp smaller, for example 16 to 14. It does not check MIN itself.
     */
    fun decreased() = copy(size = size - STEP)
    fun increased() = copy(size = size + STEP)

    /**
     * Private, so the bounds can only be read through isMinSize and isMaxSize.
     */
    private companion object {
        const val MIN = 12
        const val MAX = 28
        const val STEP = 2
    }
}

/**
 * Keeps currentChapterIndex and scrolledChapterIndex as separate fields, so the chapter selected
 * and the chapter scrolled to can differ.
 */
data class ReadingUiState(
    val chaptersCount: Int = 0,
    val currentChapterIndex: Int = 0,
    val scrolledChapterIndex: Int = 0,
    val textSettings: TextSettings = TextSettings(),
    /** The text of each chapter shown so far, by chapter index. */
    val chapterTexts: Map<Int, String> = emptyMap(),
)

/**
 * Index-carrying actions give the chapter index in the screen's list. ChapterFinished instead
 * gives the chapter's id.
 */
sealed interface ReadingAction {
    data object BackClicked : ReadingAction
    data class ChapterShown(val index: Int) : ReadingAction
    data class ChapterSelected(val index: Int) : ReadingAction
    data class ChapterScrolled(val index: Int) : ReadingAction
    data object ChaptersClicked : ReadingAction
    data object MenuClicked : ReadingAction
    data class NextChapterClicked(val index: Int) : ReadingAction
    data class PreviousChapterClicked(val index: Int) : ReadingAction
    data object DecreaseFontClicked : ReadingAction
    data object IncreaseFontClicked : ReadingAction
    data object ListenClicked : ReadingAction
    /**
     * Carries a chapter id rather than an index, matching BooksRepository.completeChapter's
     * parameter.
     */
    data class ChapterFinished(val chapterId: String) : ReadingAction
}

/**
 * One-off effects for navigation that the screen handles once each.
 */
sealed interface ReadingEffect {
    /**
     * Takes the audio on/off switch back to the previous screen.
     */
    data class NavigateBack(val isAudioOn: Boolean) : ReadingEffect
    data class OpenChapters(val args: BooksNavArgs) : ReadingEffect
    data object OpenMenu : ReadingEffect
    data class OpenAudio(val args: ReadingAudioArgs) : ReadingEffect
}
