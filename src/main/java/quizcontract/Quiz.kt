/*
 * Contract of the quiz flow: QuizState is what the screen draws, QuizAction values are what the UI
 * sends in, and the plain objects at the end are one-off commands such as closing the quiz,
 * opening login or showing the result, analysis or finish. Each action carries the question,
 * answer, item, page, stage or paywall type it concerns.
 */
package quizcontract

import base.PaywallType
import quizmodel.LevelStage
import quizmodel.QuizAnswer
import quizmodel.QuizPage
import quizmodel.QuizQuestion

sealed interface QuizScreen
data object StartScreen : QuizScreen

/**
 * Only the top screen is held, so the state keeps no deeper history to go back through.
 */
data class ScreenStack(val top: QuizScreen)

data class QuizState(
    val screen: QuizScreen,
    val stack: ScreenStack,
    val answers: List<QuizQuestion>,
    val progress: Float,
    val selectedItems: List<String>,
    val selectedPage: Int?,
    val pages: List<QuizPage>,
    val firstPage: QuizPage,
)

sealed interface QuizAction
data class PageSelected(val page: Int) : QuizAction
data object CloseClicked : QuizAction
data class ItemSelected(val item: String) : QuizAction
data object SkipClicked : QuizAction
data class ContinueClicked(val question: QuizQuestion) : QuizAction
data class BackClicked(val question: QuizQuestion) : QuizAction
data class LevelStageCompleted(val stage: LevelStage) : QuizAction
data object InfoClicked : QuizAction
data object FinishClicked : QuizAction
data object RetryClicked : QuizAction
data object LoginClicked : QuizAction
data class PaywallTypeSelected(val type: PaywallType) : QuizAction
data class AnswerSelected(val question: QuizQuestion, val answer: QuizAnswer) : QuizAction

data object CloseQuiz
data object OpenSelectedPage
data object ShowNextScreen
data object ShowResult
data object ShowAnalysis
data object ShowFinish
data object OpenLogin
