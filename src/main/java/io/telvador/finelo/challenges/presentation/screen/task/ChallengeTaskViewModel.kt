/*
 * Runs one challenge task as a quiz. The questions load once when the view model is created. Each
 * answer is checked against the current question and tallied, and stepping past the last question
 * sends a finished event carrying the share of correct answers.
 */
package io.telvador.finelo.challenges.presentation.screen.task

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import base.BaseViewModel
import challengemodel.ChallengeQuestion
import challengeresult.ChallengeResult
import repository.ChallengesRepository
import challengetask.AnswerSubmittedAction
import challengetask.ChallengeBackEvent
import challengetask.ChallengeFinishedEvent
import challengetask.ChallengeTaskAction
import challengetask.ChallengeTaskState
import challengetask.NextQuestionAction
import challengetask.StartChallengeAction
import io.telvador.finelo.challenges.presentation.navigation.ChallengesRoute
import kotlinx.coroutines.launch

internal class ChallengeTaskViewModel(
    savedStateHandle: SavedStateHandle,
    private val challengesRepository: ChallengesRepository,
) : BaseViewModel<ChallengeTaskState>(ChallengeTaskState()) {

    private val challengeId = savedStateHandle.toRoute<ChallengesRoute.ChallengeTaskRoute>().challengeId
    private val taskId = savedStateHandle.toRoute<ChallengesRoute.ChallengeTaskRoute>().taskId

    /**
     * Empty until the init load finishes; the index and the tally both refer to positions in this
     * list.
     */
    private var questions: List<ChallengeQuestion> = listOf()
    private var currentQuestionIndex: Int = 0
    private var correctAnswers: Int = 0
    private var score: Int = 0

    init {
        // Loads the questions of the task
        viewModelScope.launch {
            // Until this returns, questions stays empty and the state keeps its initial values.
            questions = challengesRepository.getTaskQuestions(challengeId, taskId)
            updateState { it.copy(isLoading = false, currentQuestion = questions.firstOrNull()) }
        }
    }

    fun onAction(action: ChallengeTaskAction) {
        when (action) {
            StartChallengeAction -> sendEvent(ChallengeBackEvent)
            is AnswerSubmittedAction -> {
                // Only the tally and the shown verdict change here; the current question stays the
                // same until NextQuestionAction moves on.
                val isCorrect = questions[currentQuestionIndex].correctAnswer == action.answer
                if (isCorrect) {
                    correctAnswers++
                }
                updateState { it.copy(isAnswerCorrect = isCorrect) }
            }
            // With no questions loaded, the size is 0, so the guard returns at once and no result
            // is ever sent.
            NextQuestionAction -> {
                // Once the last question has been passed and the result sent, next does nothing.
                if (currentQuestionIndex == questions.size) return
                // The question number is one-based, so moving from index 0 to 1 shows question 2.
                currentQuestionIndex++
                val questionNumber = currentQuestionIndex + 1
                // With 3 questions and 2 correct, the third next makes the index equal 3, and the
                // share is 2f / 3 ≈ 0.67; toFloat keeps Int division from truncating it to 0.
                if (currentQuestionIndex == questions.size) {
                    // Share of correctly answered questions
                    val result = ChallengeResult(
                        challengeId,
                        taskId,
                        score,
                        correctAnswers.toFloat() / questions.size,
                    )
                    // The index now equals the size, so the guard above blocks any second result.
                    sendEvent(ChallengeFinishedEvent(result))
                } else {
                    updateState {
                        it.copy(
                            currentQuestion = questions[currentQuestionIndex],
                            questionNumber = questionNumber,
                        )
                    }
                }
            }
        }
    }

}
