/*
 * Runs the quiz flow through one action dispatcher. Each QuizAction updates QuizState, emits a
 * navigation effect, launches an analytics call on the quiz analytics manager, or does some mix of
 * these. The state starts on StartScreen with empty lists, zero progress, no selected page and a
 * single initial page. Question ids 16, 20 and 26 are handled specially on continue. Back from
 * question 1 or 17 closes the quiz. Completing a level stage appends the next stage's page.
 */
package io.telvador.finelo.quiz.presentation.viewmodel

import analytics.AnalyticsRepository
import androidx.lifecycle.viewModelScope
import auth.AuthRepository
import base.BaseViewModel
import base.PaywallType
import io.telvador.finelo.R
import kotlinx.coroutines.launch
import quizcontract.AnswerSelected
import quizcontract.BackClicked
import quizcontract.CloseClicked
import quizcontract.CloseQuiz
import quizcontract.ContinueClicked
import quizcontract.FinishClicked
import quizcontract.InfoClicked
import quizcontract.ItemSelected
import quizcontract.LevelStageCompleted
import quizcontract.LoginClicked
import quizcontract.OpenLogin
import quizcontract.OpenSelectedPage
import quizcontract.PageSelected
import quizcontract.PaywallTypeSelected
import quizcontract.QuizAction
import quizcontract.QuizState
import quizcontract.RetryClicked
import quizcontract.ScreenStack
import quizcontract.ShowAnalysis
import quizcontract.ShowFinish
import quizcontract.ShowNextScreen
import quizcontract.ShowResult
import quizcontract.SkipClicked
import quizcontract.StartScreen
import quizmodel.InitialStage
import quizmodel.ManualLevelStage
import quizmodel.MultipleChoiceKind
import quizmodel.NextExerciseStage
import quizmodel.QuizAnswer
import quizmodel.QuizPage

/**
 * Initial page has id 1 with InitialStage and zero progress; the three integers are its title,
 * subtitle and button string resources.
 */
class QuizViewModel(
    private val quizAnalyticsManager: AuthRepository,
    private val analyticsRepository: AnalyticsRepository,
) : BaseViewModel<QuizState>(
    QuizState(
        StartScreen,
        ScreenStack(StartScreen),
        emptyList(),
        0f,
        emptyList(),
        null,
        emptyList(),
        QuizPage(1, InitialStage, R.string.quiz_start_title, R.string.quiz_start_subtitle, R.string.quiz_start_button, 0f),
    )
) {

    /**
     * Written only for multiple-choice answers in AnswerSelected. It is kept outside QuizState, so
     * observers of the state never see it.
     */
    private val collectedItems = mutableListOf<QuizAnswer>()

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    fun handleAction(action: QuizAction) {
        when (action) {
            is PageSelected -> {
                val page = action.page
                viewModelScope.launch {
                    quizAnalyticsManager.logPageSelected(page)
                }
                // The state is updated before the effect is sent, so a screen opened by
                // OpenSelectedPage can read the new selectedPage.
                updateState { it.copy(selectedPage = page) }
                sendEffect(OpenSelectedPage)
            }

            is CloseClicked -> sendEffect(CloseQuiz)

            is ItemSelected -> {
                val item = action.item
                viewModelScope.launch {
                    quizAnalyticsManager.logItemSelected(item)
                }
                // Items are appended without a duplicate check, so selecting the same item twice
                // adds it twice.
                updateState { it.copy(selectedItems = it.selectedItems + item) }
                sendEffect(ShowNextScreen)
            }

            is SkipClicked -> sendEffect(ShowNextScreen)
            is ContinueClicked -> {
                // For example, id 16 sets progress to 1 and shows the result. Id 20 does the same
                // but shows the analysis and logs that it started. Id 26 only logs the finish.
                // These three ids are never added to answers.
                when (action.question.id) {
                    16 -> {
                        updateState { it.copy(progress = 1f) }
                        sendEffect(ShowResult)
                    }

                    20 -> {
                        updateState { it.copy(progress = 1f) }
                        sendEffect(ShowAnalysis)
                        viewModelScope.launch {
                            quizAnalyticsManager.logAnalysisStarted()
                        }
                    }

                    26 -> {
                        viewModelScope.launch {
                            quizAnalyticsManager.logQuizFinished()
                        }
                    }

                    else -> {
                        // Every other question is appended to answers. Only multiple-choice ones
                        // are also logged.
                        updateState { it.copy(answers = it.answers + action.question) }

                        if (action.question.kind == MultipleChoiceKind) {
                            viewModelScope.launch {
                                quizAnalyticsManager.logQuestionAnswered(action.question)
                            }
                        }
                    }
                }
            }

            is BackClicked -> {
                val page = action.question
                // Going back from question 1 or 17 leaves the quiz.
                if (page.id == 17 || page.id == 1) {
                    sendEffect(CloseQuiz)
                } else {
                    // List minus an element removes only its first equal occurrence.
                    updateState { it.copy(answers = it.answers - page) }
                }
            }

            is LevelStageCompleted -> {
                // A ManualLevelStage completion adds nothing. InitialStage appends page 2
                // (NextExerciseStage). Any other stage appends page 3 (ManualLevelStage). Repeated
                // completions append the same page again.
                if (action.stage != ManualLevelStage) {
                    // The list is copied from the current value, extended, and then written back
                    // whole.
                    val currentPages =
                        _state.value.pages.toMutableList()

                    val newPage = if (action.stage == InitialStage) {
                        listOf(
                            QuizPage(
                                2,
                                NextExerciseStage,
                                R.string.continue_to_the_next_exercise_title,
                                R.string.continue_to_the_next_exercise_subtitle,
                                R.string.continue_to_the_next_exercise_button,
                                0f,
                            ),
                        )
                    } else {
                        listOf(
                            QuizPage(
                                3,
                                ManualLevelStage,
                                R.string.choose_your_level_manually_title,
                                R.string.choose_your_level_manually_subtitle,
                                R.string.choose_your_level_manually_button,
                                0f,
                            ),
                        )
                    }

                    currentPages.addAll(newPage)
                    updateState { it.copy(pages = currentPages) }
                    viewModelScope.launch {
                        quizAnalyticsManager.logLevelPageAdded()
                    }
                }
            }

            is InfoClicked -> updateState { it.copy(progress = 0f) }
            is FinishClicked -> {
                // The finish is logged in the background while ShowFinish is sent at once.
                viewModelScope.launch {
                    quizAnalyticsManager.logFinishClicked()
                }
                sendEffect(ShowFinish)
            }

            is RetryClicked -> {
                // Only answers are cleared. selectedItems and collectedItems keep their contents.
                updateState { it.copy(answers = emptyList()) }
                sendEffect(ShowNextScreen)
            }

            // LoginClicked is matched by equality rather than by type.
            LoginClicked -> sendEffect(OpenLogin)
            is PaywallTypeSelected -> onPaywallTypeSelected(action.type)
            is AnswerSelected -> {
                // Every selected answer is logged, whatever its kind of question.
                viewModelScope.launch {
                    quizAnalyticsManager.logAnswerSelected(action.question, action.answer)
                }

                if (action.question.kind == MultipleChoiceKind) {
                    collectedItems.add(action.answer)
                }
            }
        }
    }

    /**
     * Also reached through PaywallTypeSelected. It only logs the type and leaves the state
     * unchanged.
     */
    fun onPaywallTypeSelected(type: PaywallType) {
        viewModelScope.launch {
            quizAnalyticsManager.logPaywallType(
                type = type,
            )
        }
    }
}
