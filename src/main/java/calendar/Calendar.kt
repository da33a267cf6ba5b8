package calendar

import kotlinx.datetime.LocalDateTime
import model.StreakInfo
import streak.StreakDetails
import streak.StreakStatus

/**
 * isCurrentMonth lets a grid hold days of nearby months and tell them apart.
 */
data class CalendarDay(
    val status: Boolean,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val isSingleDayStreak: Boolean,
    val isStartStreakDay: Boolean,
    val isEndStreakDay: Boolean,
    val date: LocalDateTime,
)

/**
 * Only currentDate is required; status, details and days start empty, and error stays null until a
 * request fails.
 */
data class CalendarUiState(
    val currentDate: LocalDateTime,
    val status: StreakStatus? = null,
    val details: StreakDetails? = null,
    val days: List<CalendarDay> = emptyList(),
    /** The name of the last failed request's error, to show in place of what it would have loaded. */
    val error: String? = null,
)

sealed interface StreakCalendarEvent {
    data class ShowStreakInfo(val info: StreakInfo) : StreakCalendarEvent
}
