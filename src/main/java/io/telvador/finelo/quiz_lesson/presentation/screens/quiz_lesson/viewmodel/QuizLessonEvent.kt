/*
 * Marker type for quiz lesson events; it declares no cases.
 */
package io.telvador.finelo.quiz_lesson.presentation.screens.quiz_lesson.viewmodel

sealed interface QuizLessonEvent
