/*
 * Domain types of the level check quiz: the stage a page belongs to, whether a question takes one
 * or several choices, and the questions and answers, each answer linked to its question by
 * questionId.
 */
package quizmodel

import androidx.annotation.StringRes

sealed interface LevelStage
data object InitialStage : LevelStage
data object NextExerciseStage : LevelStage
data object ManualLevelStage : LevelStage

sealed interface QuestionKind
data object SingleChoiceKind : QuestionKind
data object MultipleChoiceKind : QuestionKind

data class QuizQuestion(val id: Int, val kind: QuestionKind, val text: String = "")

data class QuizAnswer(val questionId: Int, val text: String)

/** A page of the level check: its stage, its texts and its progress. */
data class QuizPage(
    val id: Int,
    val stage: LevelStage,
    @StringRes val title: Int,
    @StringRes val subtitle: Int,
    @StringRes val button: Int,
    val progress: Float,
)
