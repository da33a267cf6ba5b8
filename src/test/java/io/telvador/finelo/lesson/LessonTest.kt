/*
 * Tests the lesson screen, lesson complete, lesson review and the three quiz screens for a
 * signed-in account. Lesson ViewModels are built from LessonScreenArgs through the lesson helper.
 * Quiz ViewModels instead receive their content as a JSON string encoded with the model's
 * serializer. Media runs on ShadowMediaPlayer, whose create listener collects every player so
 * their states can be checked. Results are confirmed through effects, ViewModel state, container
 * repositories and backend records.
 */
package io.telvador.finelo.lesson

import completion.LessonCompleteArgs
import events.ViewEvent
import io.telvador.finelo.AppTest
import io.telvador.finelo.learning_pathway_v2.presentation.navigation.LearningPathwayRoute
import io.telvador.finelo.lesson.presentation.navigation.LessonRoute
import io.telvador.finelo.lesson.presentation.screen.lesson_complete.LessonCompleteViewModel
import io.telvador.finelo.lesson.presentation.screen.lesson_review.LessonReviewViewModel
import io.telvador.finelo.lesson.presentation.viewmodel.LessonViewModel
import io.telvador.finelo.navigation.CompleteNavigationParams
import io.telvador.finelo.quiz_lesson.presentation.screens.quiz_lesson.viewmodel.QuizLessonViewModel
import io.telvador.finelo.quiz_lesson.presentation.screens.quiz_loading.viewmodel.QuizLoadingViewModel
import io.telvador.finelo.quiz_lesson.presentation.screens.quiz_result.viewmodel.QuizLessonResultViewModel
import kotlinx.serialization.json.Json
import lesson.ExitLesson
import lesson.LessonReviewArgs
import lesson.NavigateBack
import lesson.NavigateToLessonComplete
import lesson.NextPage
import lesson.OpenSimulator
import lesson.PlayAudioUrl
import lesson.PreviousPage
import lesson.SelectAnswer
import lesson.ShowAnswerText
import lesson.SubmitAnswerEffect
import lesson.ToggleAudio
import lesson.TogglePlayback
import lesson.UpdateAnswerVisibility
import lessoncomplete.InitialLoadAction
import lessoncomplete.LessonCompleteAction
import lessoncomplete.ShowCompleteDialogAction
import lessoncomplete.ShowStreakAction
import model.ExplanationPage
import model.QuizLessonContent
import model.QuizLoadingContent
import model.QuizResultContent
import navigation.LessonScreenArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import progress.ProgressStatus
import quizresult.QuizResultEvent
import review.ReviewNavigationParams
import state.LoadState
import streak.Streak

class LessonTest : AppTest() {
    /**
     * Builds a lesson ViewModel whose route carries only the lesson id. argTypes supplies the
     * route's type map.
     */
    private fun lesson(id: String) =
        viewModel<LessonViewModel>(LessonRoute.LessonScreenRoute(LessonScreenArgs(lessonId = id)), LessonRoute.LessonScreenRoute.argTypes)

    @Test
    fun lessonPagesAudioAnswersAndTheLastPage() {
        signIn()
        // Every media source reports a 100 ms duration with no preparation delay, so players can
        // start without waiting.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        val vm = lesson("1")
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.pages.size == 3 && vm.state.value.audioEnabled }
        vm.onAction(TogglePlayback)
        assertTrue(vm.state.value.isPlaybackAllowed)
        vm.onAction(PlayAudioUrl("https://audio.example/1.mp3"))
        // Starting a second URL ends the first player, which the END state of players[0] checks.
        vm.onAction(PlayAudioUrl("https://audio.example/2.mp3"))
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        vm.onAction(NextPage)
        // Toggling audio on an answer starts a new player for it.
        vm.onAction(ToggleAudio("A plan", true))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        vm.onAction(SelectAnswer("A plan"))
        // The answer was selected on page 1, so going back returns to index 0.
        vm.onAction(PreviousPage)
        assertEquals(0, vm.state.value.pageIndex)
        vm.onAction(NextPage)
        vm.onAction(NextPage)
        vm.onAction(UpdateAnswerVisibility(true))
        // Page index 2 is an explanation page whose answer becomes visible.
        assertTrue((vm.state.value.pages[2] as ExplanationPage).showAnswer)
        vm.onAction(NextPage)
        vm.onAction(ExitLesson)
        waitUntil { effects.size == 4 }
        // Effects arrive in this order: the answer submission, the answer text, navigation to the
        // complete screen after the last page, then NavigateBack from ExitLesson.
        assertEquals(
            listOf(
                SubmitAnswerEffect("A plan", true, true, true), ShowAnswerText("A plan"),
                NavigateToLessonComplete(LessonCompleteArgs("1", "Budgeting basics", "What is a budget", false)), NavigateBack,
            ),
            effects,
        )
        assertTrue(vm.state.value.isCompleted)
        waitUntil { backend.events.any { it.toString().contains("\"lesson_completed\"") } }
        // Finishing the pages logs lesson_completed but leaves the backend's completed lessons
        // empty. In the next test, completion is stored later from the complete screen.
        assertTrue(backend.account("ann@example.com")!!.completedLessons.isEmpty())

        val simulatorLesson = lesson("3")
        val simulatorEffects = collect(simulatorLesson.effects)
        waitUntil { simulatorLesson.state.value.pages.size == 2 }
        simulatorLesson.onAction(NextPage)
        // Lesson 3 has two pages, so moving past the last one opens the simulator instead of the
        // complete screen.
        simulatorLesson.onAction(NextPage)
        waitUntil { simulatorEffects.isNotEmpty() }
        assertEquals(OpenSimulator, simulatorEffects.single())
    }

    @Test
    fun lessonCompleteLoadsAndPicksTheNextScreenInOrder() {
        signIn()
        val route = LessonRoute.LessonCompleteScreenRoute(LessonCompleteArgs("1"))
        val first = viewModel<LessonCompleteViewModel>(route, LessonRoute.LessonCompleteScreenRoute.argTypes)
        val effects = collect(first.effects)
        // Loading must end with a leaderboard, the complete dialog flag and two effects: the view
        // event and InitialLoadAction.
        waitUntil { first.state.value.leaderboard != null && first.state.value.needsCompleteDialog && effects.size == 2 }
        assertEquals(listOf(ViewEvent.View.LessonCompleteView, InitialLoadAction), effects)
        first.onAction(LessonCompleteAction.CompleteWithSuccessAction)
        waitUntil { effects.size == 3 }
        // The first success shows the complete dialog. Once streakDays is 1, the second ViewModel
        // shows the streak screen instead.
        assertEquals(ShowCompleteDialogAction(CompleteNavigationParams("1")), effects[2])
        waitUntil { 1L in backend.account("ann@example.com")!!.completedLessons }
        val pathway = container.pathwayViewModel(1)
        waitUntil { pathway.stateHolder.value.header != null }
        assertEquals(ProgressStatus.COMPLETED, pathway.stateHolder.value.pathway!!.content.chapters[0].lessons[0].status)
        // The completion reaches the first lesson of pathway 1 and its progress header.
        assertEquals("50.00%", pathway.stateHolder.value.header!!.progressText)
        assertEquals(Streak(1, true), run { container.streakRepository.getStreak() })
        // Leaderboard "7" must list a single entry with 10 points.
        assertEquals(10, run { container.leaderboardRepository.getLeaderboard("7") }.entries.single().points)

        val second = viewModel<LessonCompleteViewModel>(route, LessonRoute.LessonCompleteScreenRoute.argTypes)
        val secondEffects = collect(second.effects)
        waitUntil { second.state.value.streakDays == 1 && secondEffects.size == 2 }
        second.onAction(LessonCompleteAction.CompleteWithSuccessAction)
        waitUntil { secondEffects.size == 3 }
        assertEquals(ShowStreakAction(ReviewNavigationParams("1", streakUpdated = true)), secondEffects[2])
        // Both completions are logged, so the backend holds two lesson_completed events.
        waitUntil { backend.events.count { "lesson_completed" in it.toString() } == 2 }
    }

    @Test
    fun reviewLoadsForTheRoutesLesson() {
        signIn()
        val vm = viewModel<LessonReviewViewModel>(LessonRoute.LessonReviewScreenRoute(LessonReviewArgs("1")), LessonRoute.LessonReviewScreenRoute.argTypes)
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.loadState == LoadState.Loaded && effects.isNotEmpty() }
        assertEquals("Send", vm.state.value.actionLabel)
        assertEquals(ViewEvent.View.LessonReviewView, effects.single())
    }

    @Test
    fun quizLessonScreensDecodeTheirContentAndResultChecksInOrder() {
        signIn()
        // Content is passed as JSON text and decoded by the ViewModel, so the title reads back
        // unchanged.
        val quiz = viewModel<QuizLessonViewModel>(LearningPathwayRoute.QuizLessonScreen(Json.encodeToString(QuizLessonContent.serializer(), QuizLessonContent("q1", "Quiz", emptyList()))))
        assertEquals("Quiz", quiz.state.value.content!!.title)
        val loading = viewModel<QuizLoadingViewModel>(LearningPathwayRoute.QuizLessonLoading(Json.encodeToString(QuizLoadingContent.serializer(), QuizLoadingContent("q1", "Course", "AAPL", "Quiz"))))
        assertEquals("AAPL", loading.state.value.streamingInstrument)
        // The loading screen stores a quiz result for its instrument in the streak repository.
        waitUntil { container.streakRepository.quizResult.value?.instrument == "AAPL" }

        // Builds a result screen from content with the given three flags, triggers its action, and
        // returns the single event once the streak has loaded.
        fun result(access: Boolean, reviewed: Boolean, guide: Boolean): QuizResultEvent {
            val content = Json.encodeToString(QuizResultContent.serializer(), QuizResultContent("Budgeting basics", 80, access, reviewed, guide))
            val vm = viewModel<QuizLessonResultViewModel>(LearningPathwayRoute.QuizLessonResults(content))
            val events = collect(vm.effects)
            vm.handleAction()
            waitUntil { events.isNotEmpty() && container.streakRepository.streak.value != null }
            return events.single() as QuizResultEvent
        }
        // Flags in order: no access closes with false, and access without review opens the review.
        // Reviewed without guide opens the guide, and all three close with true.
        assertEquals(QuizResultEvent.CloseScreen(false), result(false, false, false))
        assertEquals(QuizResultEvent.OpenReview(ReviewNavigationParams(hasCompletedGuide = false)), result(true, false, false))
        assertTrue(result(true, true, false) is QuizResultEvent.NavigateToGuide)
        assertEquals(QuizResultEvent.CloseScreen(true), result(true, true, true))
        // After the four results, the profile settings must hold two quests.
        waitUntil { container.profileSettingsRepository.quests.value.size == 2 }
    }
}
