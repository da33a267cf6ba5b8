/*
 * One lesson's leaderboard entries, with loading and error flags.
 */
package io.telvador.finelo.leaderboard.presentation.screen.lesson_leaderboard

import io.telvador.finelo.leaderboard.domain.repository.LeaderboardEntry

data class LessonLeaderboardState(val lessonId: String, val entries: List<LeaderboardEntry>, val isLoading: Boolean, val hasError: Boolean)
