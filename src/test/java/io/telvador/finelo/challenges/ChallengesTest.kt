/*
 * Exercises the challenges list, details, active challenge, task questions and task result screens
 * for a signed-in account. Routes carry ChallengeArgs through challengeArgsTypeMap. Several
 * asserts read the backend's task progress and completed tasks to confirm writes. The task test
 * builds a ChallengeResult from two answered questions, then reuses it with a changed accuracy for
 * the failed and passed result screens.
 */
package io.telvador.finelo.challenges

import challengeresult.ChallengeResult
import challenges.Details
import challenges.OpenChallenge
import challenges.OpenTask
import challenges.Refresh
import challenges.Task
import challengetask.AnswerSubmittedAction
import challengetask.ChallengeFinishedEvent
import challengetask.NextQuestionAction
import common.Difficulty
import domain.ChallengeStatus
import domain.ChallengeTask
import io.telvador.finelo.AppTest
import io.telvador.finelo.challenges.presentation.navigation.ChallengesRoute
import io.telvador.finelo.challenges.presentation.navigation.challengeArgsTypeMap
import io.telvador.finelo.challenges.presentation.screen.active.ActiveChallengeViewModel
import io.telvador.finelo.challenges.presentation.screen.details.ChallengeDetailsViewModel
import io.telvador.finelo.challenges.presentation.screen.home.ChallengesViewModel
import io.telvador.finelo.challenges.presentation.screen.result.ChallengeTaskResultViewModel
import io.telvador.finelo.challenges.presentation.screen.task.ChallengeTaskViewModel
import model.ChallengeArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import taskresult.Close
import taskresult.Passed
import taskresult.Retry
import taskresult.RetryTask

class ChallengesTest : AppTest() {
    /**
     * Arguments for challenge ch1, marked locked. The list effects carry the same values unlocked.
     */
    private val args = ChallengeArgs("ch1", "Budget week", Difficulty.BEGINNER, "Track every expense", true)

    @Test
    fun challengesListDetailsAndActiveChallenge() {
        signIn()
        val list = viewModel<ChallengesViewModel>()
        val effects = collect(list.effects)
        assertTrue(list.state.value.isLoading)
        waitUntil { !list.state.value.isLoading }
        // Exactly one challenge is expected; single throws otherwise.
        val challenge = list.state.value.challenges.single()
        list.onAction(OpenChallenge(challenge))
        list.onAction(OpenTask(challenge))
        list.onAction(Refresh)
        // Refresh must not add an effect: only the two open actions produce navigation.
        waitUntil { effects.size == 2 && !list.state.value.isLoading }
        assertEquals(listOf(Details(args.copy(isLocked = false)), Task(args.copy(isLocked = false))), effects)

        val details = viewModel<ChallengeDetailsViewModel>(ChallengesRoute.ChallengeDetailsRoute(args), challengeArgsTypeMap)
        // The title comes straight from the route arguments before loading ends, while the XP text
        // arrives only after loading.
        assertEquals("Budget week", details.state.value.title)
        waitUntil { !details.state.value.isLoading }
        assertEquals("50 XP", details.state.value.xp)

        val active = viewModel<ActiveChallengeViewModel>(ChallengesRoute.ActiveChallengeRoute(args), challengeArgsTypeMap)
        assertTrue(active.state.value.isLocked && active.state.value.isLoading)
        waitUntil { !active.state.value.isLoading }
        assertTrue(active.uiState.tasks.isNotEmpty())
        // Reporting a completed task marks the challenge completed at once, and the progress is
        // then written to the backend.
        active.updateTaskResult(ChallengeTask("t1", "Know your costs", 100, ChallengeStatus.COMPLETED))
        assertTrue(active.state.value.isCompleted && !active.state.value.isLoading)
        waitUntil { backend.account("ann@example.com")!!.taskProgress.isNotEmpty() }
        active.load()
        // runCatching treats a task list that is not exactly one item as not yet done.
        waitUntil { runCatching { active.uiState.tasks.single().status == ChallengeStatus.COMPLETED }.getOrDefault(false) }
    }

    @Test
    fun taskQuestionsThenTheResultWhichCompletesAPassedTask() {
        signIn()
        val task = viewModel<ChallengeTaskViewModel>(ChallengesRoute.ChallengeTaskRoute("ch1", "t1"))
        val events = collect(task.effects)
        waitUntil { !task.state.value.isLoading }
        task.onAction(AnswerSubmittedAction("fixed"))
        assertEquals(true, task.state.value.isAnswerCorrect)
        task.onAction(NextQuestionAction)
        assertEquals(2, task.state.value.questionNumber)
        // Two answers of "fixed" give accuracy 0.5 below, so only one of them counts as correct.
        task.onAction(AnswerSubmittedAction("fixed"))
        task.onAction(NextQuestionAction)
        waitUntil { events.isNotEmpty() }
        // A further NextQuestionAction after the finish must not emit a second event, as single
        // below requires.
        task.onAction(NextQuestionAction)
        val result = (events.single() as ChallengeFinishedEvent).result
        assertEquals(ChallengeResult("ch1", "t1", 0, 0.5f), result)

        val failed = viewModel<ChallengeTaskResultViewModel>(ChallengesRoute.ChallengeTaskResultRoute(result), ChallengesRoute.ChallengeTaskResultRoute.typeMap)
        // Accuracy 0.5 fails and shows as "50%". The same result at 0.8 passes.
        assertFalse(failed.state.value.isPassed)
        assertEquals("50%", failed.state.value.accuracy)
        val passed = viewModel<ChallengeTaskResultViewModel>(
            ChallengesRoute.ChallengeTaskResultRoute(result.copy(accuracy = 0.8f)), ChallengesRoute.ChallengeTaskResultRoute.typeMap,
        )
        val navigation = collect(passed.effects)
        passed.onAction(Close)
        passed.onAction(Retry)
        // Passed(true) and RetryTask follow the order of the actions, and ch1/t1 must reach the
        // backend's completed tasks.
        waitUntil { navigation.size == 2 && "ch1/t1" in backend.account("ann@example.com")!!.completedTasks }
        assertEquals(listOf(Passed(true), RetryTask("t1", "ch1")), navigation)
    }
}
