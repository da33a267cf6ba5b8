/*
 * Runs the screen that follows a finished lesson and turns a successful completion into exactly
 * one follow-up action. On creation it decodes its route args, records a view event, sends
 * InitialLoadAction and launches four independent loads. In onAction it checks
 * needsCompleteDialog, reviewDone and questDone on the current LessonCompleteState in that
 * priority order. Only when none of them applies does it fall back to a random review prompt or a
 * streak-based outcome. It never waits for the loads, so the decision uses whatever state exists
 * when the action arrives.
 */
package io.telvador.finelo.lesson.presentation.screen.lesson_complete

import preferences.AppPreferencesRepository
import settings.ProfileSettingsRepository
import actionviewmodel.BaseViewModel
import analytics.LessonAnalytics
import events.ViewEvent
import features.TestFeatureManager
import completion.LessonCompleteArgs
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import lessoncomplete.DismissAction
import lessoncomplete.LessonCompleteAction
import lessoncomplete.LessonCompleteState
import lessoncomplete.InitialLoadAction
import lessoncomplete.LoadLeaderboardCoroutine
import lessoncomplete.LoadPreferencesCoroutine
import lessoncomplete.LoadQuestCoroutine
import lessoncomplete.LoadStreakCoroutine
import lessoncomplete.NoOpAction
import lessoncomplete.ShowCompleteDialogAction
import lessoncomplete.ShowQuestAction
import lessoncomplete.ShowReviewAction
import lessoncomplete.ShowStreakAction
import lessoncomplete.TrackCompleteCoroutine
import questparams.CompleteQuestParams
import io.telvador.finelo.lesson.presentation.navigation.LessonRoute
import kotlin.random.Random
import kotlinx.coroutines.launch
import streak.StreakRepository
import io.telvador.finelo.leaderboard.domain.repository.LeaderboardRepository
import io.telvador.finelo.navigation.CompleteNavigationParams
import review.ReviewNavigationParams
import lesson.LessonReviewArgs

/**
 * The repositories are internal rather than private, so other code in the module can reach them
 * through the instance.
 */
internal class LessonCompleteViewModel(
    savedStateHandle: SavedStateHandle,
    internal val appPreferencesRepository: AppPreferencesRepository,
    internal val leaderboardRepository: LeaderboardRepository,
    internal val streakRepository: StreakRepository,
    internal val questRepository: ProfileSettingsRepository,
    private val testFeatureManager: TestFeatureManager,
    internal val lessonAnalyticsManager: LessonAnalytics,
) : BaseViewModel<LessonCompleteAction, Any?, LessonCompleteState>(
        initialState = LessonCompleteState(),
    ) {
    /**
     * Decoded once at construction with the route's own argTypes map, so the typeMap used to read
     * the args is the one declared beside the route.
     */
    internal val routeArgs: LessonCompleteArgs =
        savedStateHandle
            .toRoute<LessonRoute.LessonCompleteScreenRoute>(
                typeMap = LessonRoute.LessonCompleteScreenRoute.argTypes,
            ).args

    init {
        sendEvent(ViewEvent.View.LessonCompleteView)
        sendEvent(InitialLoadAction)

        // The four loads run as separate coroutines in viewModelScope, with no ordering between
        // them, and are cancelled when the view model is cleared.
        viewModelScope.launch { LoadStreakCoroutine() }
        viewModelScope.launch { LoadLeaderboardCoroutine() }
        viewModelScope.launch { LoadPreferencesCoroutine() }
        viewModelScope.launch { LoadQuestCoroutine() }
    }

    /**
     * Only CompleteWithSuccessAction is handled; every other action falls into the empty else
     * branch.
     */
    override fun onAction(action: LessonCompleteAction) {
        when (action) {
            is LessonCompleteAction.CompleteWithSuccessAction -> {
                // Tracking is launched without being awaited, so the branch below is chosen
                // immediately and does not depend on its outcome.
                viewModelScope.launch { TrackCompleteCoroutine() }
                when {
                    stateHolder.value.needsCompleteDialog ->
                        emitAction(
                            ShowCompleteDialogAction(
                                params =
                                    CompleteNavigationParams(
                                        lessonId = stateHolder.value.lessonId,
                                        reviewDone = stateHolder.value.reviewDone,
                                        questDone = stateHolder.value.questDone,
                                        streakUpdated = stateHolder.value.streakUpdated,
                                    ),
                            ),
                        )

                    // Reached only when no dialog is needed; with reviewDone false this emits
                    // ShowStreakAction carrying ReviewNavigationParams, before any quest check.
                    !stateHolder.value.reviewDone ->
                        emitAction(
                            ShowStreakAction(
                                params =
                                    ReviewNavigationParams(
                                        lessonId = stateHolder.value.lessonId,
                                        streakUpdated = stateHolder.value.streakUpdated,
                                        questDone = stateHolder.value.questDone,
                                    ),
                            ),
                        )

                    // Example: needsCompleteDialog false, reviewDone true and questDone false give
                    // ShowQuestAction with the lessonId and streakUpdated flag.
                    !stateHolder.value.questDone ->
                        emitAction(
                            ShowQuestAction(
                                params =
                                    CompleteQuestParams(
                                        lessonId = stateHolder.value.lessonId,
                                        streakUpdated = stateHolder.value.streakUpdated,
                                    ),
                            ),
                        )

                    else -> {
                        // About one in ten completions opens the review screen
                        if (Random.nextFloat() <= 0.1f) {
                            // Reached only when no dialog is needed and both reviewDone and
                            // questDone are true; nextFloat yields values in [0, 1), so a draw of
                            // 0.07 opens review while 0.5 falls through to the streak check.
                            emitAction(
                                ShowReviewAction(
                                    reviewArgs =
                                        LessonReviewArgs(
                                            lessonId = stateHolder.value.lessonId,
                                            streakUpdated = stateHolder.value.streakUpdated,
                                        ),
                                ),
                            )
                        } else if (stateHolder.value.streakUpdated) {
                            // Without a review draw, an updated streak gives NoOpAction and
                            // otherwise DismissAction, so every path through this branch still
                            // emits one action.
                            emitAction(NoOpAction)
                        } else {
                            emitAction(DismissAction)
                        }
                    }
                }
            }

            else -> {}
        }
    }
}
