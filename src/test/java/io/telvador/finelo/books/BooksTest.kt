/*
 * Covers the books flow for a signed-in account: home list, details, chapter list, reading and the
 * completed screen. The shared chapters value is passed as route arguments through
 * chaptersTypeMap. Asserts check both ViewModel state and what the backend recorded: its call log,
 * read chapters, completed books and ratings.
 */
package io.telvador.finelo.books

import bookargs.BookDetailsArgs
import bookargs.ChapterArgs
import bookargs.ChaptersArgs
import bookargs.ReadingCompletedArgs
import bookreading.ReadingAction
import bookreading.ReadingEffect
import completedscreen.BookClicked
import completedscreen.Close
import completedscreen.CloseClicked
import completedscreen.OpenBookDetails
import completedscreen.RatingSelected
import detailsscreen.ChapterClicked
import detailsscreen.ContinueReadingClicked
import detailsscreen.OpenChapter
import io.telvador.finelo.AppTest
import io.telvador.finelo.books.presentation.navigation.BooksRoute
import io.telvador.finelo.books.presentation.navigation.chaptersTypeMap
import io.telvador.finelo.books.presentation.screen.chapters.ChaptersViewModel
import io.telvador.finelo.books.presentation.screen.completed.ReadingCompletedViewModel
import io.telvador.finelo.books.presentation.screen.details.BookDetailsViewModel
import io.telvador.finelo.books.presentation.screen.home.BooksViewModel
import io.telvador.finelo.books.presentation.screen.reading.ReadingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BooksTest : AppTest() {
    /**
     * Describes chapter c1 at index 0 of 2, with only c1 marked read. The details test expects
     * continue reading to yield the same value moved to c2 at index 1.
     */
    private val chapters = ChaptersArgs("b1", "The Richest Man in Babylon", "George S. Clason", "classics", "", "c1", 0, 2,
        listOf(ChapterArgs("c1", "The man who desired gold", true), ChapterArgs("c2", "Seven cures for a lean purse", false)))

    @Test
    fun booksDetailsAndChapters() {
        signIn()
        val home = viewModel<BooksViewModel>()
        waitUntil { home.state.value.books.size == 2 }
        // Marking c1 read on the backend before details load is what makes continue reading pick
        // c2.
        backend.account("ann@example.com")!!.readChapters.add("b1/c1")
        val args = BookDetailsArgs("b1", "The Richest Man in Babylon", "George S. Clason", "", "classics", 4.5f)
        val details = viewModel<BookDetailsViewModel>(BooksRoute.BookDetailsRoute(args), BooksRoute.BookDetailsRoute.typeMap)
        val events = collect(details.effects)
        waitUntil { !details.state.value.isLoading }
        details.onAction(ContinueReadingClicked)
        details.onAction(ChapterClicked("c1"))
        waitUntil { events.size == 2 }
        // Continue reading opens index 1, the chapter after the read one, and clicking c1 opens
        // index 0, in that order.
        assertEquals(listOf(1, 0), events.map { (it as OpenChapter).args.chapterNumber })
        assertEquals(chapters.copy(chapterId = "c2", chapterNumber = 1), (events[0] as OpenChapter).args)

        val list = viewModel<ChaptersViewModel>(BooksRoute.BookChaptersRoute(chapters), chaptersTypeMap)
        assertEquals(2, list.state.value.chapters.size)

        // Even with the details request failing, the screen still leaves loading, and
        // ContinueReadingClicked must not throw.
        backend.outages.add("GET /books/details")
        val failed = viewModel<BookDetailsViewModel>(BooksRoute.BookDetailsRoute(args), BooksRoute.BookDetailsRoute.typeMap)
        waitUntil { !failed.state.value.isLoading }
        failed.onAction(ContinueReadingClicked)
    }

    @Test
    fun readingActionsAndTheCompletedBook() {
        signIn()
        val vm = viewModel<ReadingViewModel>(BooksRoute.BookReadingRoute(chapters), chaptersTypeMap)
        val effects = collect(vm.effects)
        vm.onAction(ReadingAction.NextChapterClicked(1))
        assertEquals(1, vm.state.value.currentChapterIndex)
        vm.onAction(ReadingAction.PreviousChapterClicked(0))
        assertEquals(0, vm.state.value.currentChapterIndex)
        repeat(10) { vm.onAction(ReadingAction.IncreaseFontClicked) }
        assertEquals(28, vm.state.value.textSettings.size)
        vm.onAction(ReadingAction.ChapterShown(1))
        vm.onAction(ReadingAction.ChapterShown(0))
        // Showing chapters loads their texts, and the wait also requires the progress request to
        // have been made.
        waitUntil { vm.state.value.chapterTexts.size == 2 && "GET /books/progress" in backend.calls }
        assertEquals("Start thy purse to fattening.", vm.state.value.chapterTexts[1])
        vm.onAction(ReadingAction.ChapterShown(1))
        // Showing chapter 1 again makes no new chapter request, so loaded texts are reused: two
        // requests for two chapters.
        assertEquals(2, backend.calls.count { it == "GET /books/chapter" })
        vm.onAction(ReadingAction.ChapterFinished("c2"))
        // Finishing c2 twice must still record it only once on the backend, as the single read
        // chapter below shows.
        vm.onAction(ReadingAction.ChapterFinished("c2"))
        waitUntil {
            // The action is re-sent on each pass until an effect reflects backend progress. That
            // effect shows c1 unread and c2 read, even though the route marked c1 read.
            vm.onAction(ReadingAction.ChaptersClicked)
            effects.isNotEmpty() && (effects.last() as ReadingEffect.OpenChapters).args.chapters.map { it.isRead } == listOf(false, true)
        }
        assertEquals(1, backend.account("ann@example.com")!!.readChapters.size)

        val done = viewModel<ReadingCompletedViewModel>(
            BooksRoute.ReadingCompletedRoute(ReadingCompletedArgs("b1", "The Richest Man in Babylon", true)), BooksRoute.ReadingCompletedRoute.typeMap,
        )
        val events = collect(done.effects)
        waitUntil { done.state.value.foundBestsellers.size == 2 && "b1" in backend.account("ann@example.com")!!.completedBooks }
        done.handleAction(RatingSelected(5))
        done.handleAction(BookClicked(done.state.value.foundBestsellers[1]))
        done.handleAction(CloseClicked)
        // The wait covers the rating reaching the backend as well as both effects.
        waitUntil { events.size == 2 && backend.account("ann@example.com")!!.ratings["b1"] == 5 }
        assertEquals("b2", (events[0] as OpenBookDetails).args.id)
        assertTrue(events[1] == Close(true))
    }
}
