/*
 * Quiz lesson screen state; content is null by default, before any lesson is given.
 */
package quizlesson

import model.QuizLessonContent

data class QuizLessonState(val content: QuizLessonContent? = null)
