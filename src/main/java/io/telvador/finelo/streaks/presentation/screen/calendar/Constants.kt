/*
 * The streak calendar's analytics screen name as a constant.
 */
package io.telvador.finelo.streaks.presentation.screen.calendar

object Constants {
    object AnalyticsScreen {
        const val STREAK_CALENDAR = "streak_calendar"
    }
}
