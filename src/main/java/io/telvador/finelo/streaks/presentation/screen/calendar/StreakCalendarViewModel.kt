/*
 * Drives the streak calendar screen through a shared CalendarUiState. On creation it loads the
 * streak status, then the details, then the list of streak days from the repository. It folds each
 * result into state, and after that job ends it logs a screen-open analytics event. Day strings
 * are turned into a grid of CalendarDay cells covering whole weeks around the current month, with
 * each cell flagged for streak membership and run edges. showStreakInfo runs only on request and
 * emits a one-off event instead of changing state. Any failing call puts the error's name into the
 * single error field, replacing the previous one.
 */
package io.telvador.finelo.streaks.presentation.screen.calendar

import analytics.LeaderboardAnalyticsManager
import androidx.lifecycle.viewModelScope
import calendar.CalendarDay
import calendar.CalendarUiState
import calendar.StreakCalendarEvent
import base.BaseViewModel
import common.TextResource
import domain.StreakKind
import io.telvador.finelo.streaks.R.string as RString
import java.text.DecimalFormat
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toLocalDateTime
import model.StreakInfo
import streak.StreakRepository
import result.ResultError
import result.ResultSuccess

class StreakCalendarViewModel(
    private val analyticsManager: LeaderboardAnalyticsManager,
    private val streakRepository: StreakRepository,
    private val numberFormatter: DecimalFormat,
) : BaseViewModel<CalendarUiState>(
    initialState = CalendarUiState(currentDate = currentDate())
) {

    /**
     * The three loads run one after another in one coroutine; a failure only writes state, so the
     * later loads still run. The analytics launch waits until that job is finished.
     */
    init {
        viewModelScope.launch {
            loadStreakStatus()
            loadStreakDetails()
            loadStreakDays()
        }.invokeOnCompletion {
            viewModelScope.launch {
                analyticsManager.logScreenOpen(Constants.AnalyticsScreen.STREAK_CALENDAR)
            }
        }
    }

    private var streakDays: List<String> = emptyList()

    suspend fun loadStreakStatus() {
        when (val apiResult = streakRepository.loadStatus()) {
            is ResultError -> {
                updateState { state -> state.copy(error = apiResult.error.name) }
            }

            is ResultSuccess -> {
                updateState { state -> state.copy(status = apiResult.data) }
            }
        }
    }

    suspend fun loadStreakDetails() {
        when (val apiResult = streakRepository.loadDetails()) {
            is ResultError -> {
                updateState { state -> state.copy(error = apiResult.error.name) }
            }

            is ResultSuccess -> {
                updateState { state -> state.copy(details = apiResult.data) }
            }
        }
    }

    suspend fun loadStreakDays() {
        // The request date is written month first, then day, then a four-digit year. The returned
        // day strings are matched in buildCalendarDays against LocalDate.toString(), which uses
        // year-month-day order.
        val date = formatDate(currentDate(), dateFormatPattern = "MM-dd-yyyy")
        when (val apiResult = streakRepository.loadDays(date = date)) {
            is ResultError -> {
                updateState { state -> state.copy(error = apiResult.error.name) }
            }

            is ResultSuccess -> {
                streakDays = apiResult.data
                // The grid follows the currentDate stored in state when the view model was
                // created, not the fresh clock reading used for the request above.
                val currentDate = stateHolder.state.value.currentDate
                val days = buildCalendarDays(currentDate, streakDays)
                updateState { state -> state.copy(days = days) }
            }
        }
    }

    suspend fun showStreakInfo() {
        when (val apiResult = streakRepository.loadInfo()) {
            is ResultError -> {
                updateState { state -> state.copy(error = apiResult.error.name) }
            }

            is ResultSuccess -> {
                // A successful call with null data ends here without an event or an error.
                val streakInfo = apiResult.data ?: return
                val description = when (streakInfo.kind) {
                    StreakKind.LEARNING -> TextResource(RString.streak_calendar_info_description_learning)
                    StreakKind.INVESTING -> TextResource(RString.streak_calendar_info_description_investing)
                }
                val info = StreakInfo(
                    label = streakInfo.label,
                    count = numberFormatter.format(streakInfo.count),
                    description = description,
                    title = TextResource(RString.streak_calendar_info_title)
                )

                // Sent as an event so the info is shown once rather than kept in state and
                // replayed.
                sendEvent(StreakCalendarEvent.ShowStreakInfo(info = info))
            }
        }
    }

    companion object {
        /**
         * Weeks start on Monday because DayOfWeek ordinals run from Monday as 0 to Sunday as 6.
         * For a 31-day month starting on a Wednesday, the grid begins 2 days earlier and, since
         * the month ends on a Friday, ends 6 - 4 = 2 days later: 2 + 31 + 2 = 35 cells, or five
         * weeks.
         */
        private fun buildCalendarDays(
            currentDate: LocalDateTime,
            days: List<String>,
        ): List<CalendarDay> {
            val timeZone = TimeZone.currentSystemDefault()
            val month = currentDate.month
            val year = currentDate.year
            val monthDate = LocalDateTime(year, month, 1, 0, 0, 0, 0)

            val monthStart = monthDate.toInstant(timeZone)
            // Adding a month and then removing a day gives midnight on the month's last day.
            val monthEnd = monthStart
                .plus(1, DateTimeUnit.MONTH, timeZone)
                .minus(1, DateTimeUnit.DAY, timeZone)

            val startDayOfWeekOffset = monthStart
                .toLocalDateTime(timeZone)
                .dayOfWeek
                .ordinal
                .toLong()
            val week = monthStart.minus(startDayOfWeekOffset, DateTimeUnit.DAY, timeZone)

            val endDayOfWeekOffset = 6 - monthEnd
                .toLocalDateTime(timeZone)
                .dayOfWeek
                .ordinal
                .toLong()
            val weekEnd = monthEnd.plus(endDayOfWeekOffset, DateTimeUnit.DAY, timeZone)

            // The sequence includes weekEnd itself, because it only stops after a date that is not
            // before weekEnd.
            val dateSequence = generateSequence(week) { date ->
                if (date < weekEnd) date.plus(1, DateTimeUnit.DAY, timeZone) else null
            }.toList()

            val calendarDateSequence = dateSequence.map { date ->
                date.toLocalDateTime(timeZone)
            }

            // The run flags check only the neighbouring days, not the day itself. With streak days
            // on the 4th and 5th, the 4th is a start, because the 3rd is absent and the 5th is
            // present, and the 5th is an end.
            return calendarDateSequence.map { date ->
                val status = days.contains(date.date.toString())

                CalendarDay(
                    status = status,
                    isCurrentMonth = date.month == currentDate.month &&
                            date.year == currentDate.year,
                    isToday = date.date == currentDate().date,
                    isSingleDayStreak = !days.contains(date.date.minus(1, DateTimeUnit.DAY).toString()) &&
                            !days.contains(date.date.plus(1, DateTimeUnit.DAY).toString()),
                    isStartStreakDay = !days.contains(date.date.minus(1, DateTimeUnit.DAY).toString()) &&
                            days.contains(date.date.plus(1, DateTimeUnit.DAY).toString()),
                    isEndStreakDay = days.contains(date.date.minus(1, DateTimeUnit.DAY).toString()) &&
                            !days.contains(date.date.plus(1, DateTimeUnit.DAY).toString()),
                    date = date
                )
            }
        }

        /**
         * Reads the clock in the system default zone each time it is called.
         */
        private fun currentDate(): LocalDateTime {
            return Clock
                .System
                .now()
                .toLocalDateTime(TimeZone.currentSystemDefault())
        }

        private fun formatDate(
            date: LocalDateTime,
            dateFormatPattern: String,
        ): String {
            // The pattern is parsed again on every call.
            val formatter = DateTimeFormatter.ofPattern(dateFormatPattern)
            return date
                .toJavaLocalDateTime()
                .format(formatter)
        }
    }
}
