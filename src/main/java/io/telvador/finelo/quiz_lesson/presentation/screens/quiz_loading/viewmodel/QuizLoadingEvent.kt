/*
 * Marker type for quiz loading events; it declares no cases.
 */
package io.telvador.finelo.quiz_lesson.presentation.screens.quiz_loading.viewmodel

sealed interface QuizLoadingEvent
