/*
 * Tests the progress features: leaderboards, the streak calendar, the streak and quest update
 * screens, and the certificate list and claiming flow. Backend changes such as completed lessons,
 * activity days or an injected outage are made first, then view models are built and the test
 * waits for their loaded state. The certificates test keeps one list view model through a reload
 * seen by a second instance and a claim, and its action order fixes the three expected effects.
 */
package io.telvador.finelo.progress

import calendar.StreakCalendarEvent
import certificatemodel.CertificateStatus
import certificatenav.CertificateDetailsArgs
import certificatenav.ClaimingCertificateArgs
import certificateslist.CertificatesAction
import certificateslist.CertificatesEffect
import common.TextResource
import io.telvador.finelo.AppTest
import io.telvador.finelo.app.AppContainer
import io.telvador.finelo.certificates.presentation.navigation.CertificatesRoute
import io.telvador.finelo.certificates.presentation.screen.claiming.ClaimingCertificateEvent
import io.telvador.finelo.certificates.presentation.screen.claiming.ClaimingCertificateViewModel
import io.telvador.finelo.certificates.presentation.screen.list.CertificatesViewModel
import io.telvador.finelo.leaderboard.presentation.navigation.LessonLeaderboardRoute
import io.telvador.finelo.leaderboard.presentation.screen.home.LeaderboardHomeViewModel
import io.telvador.finelo.leaderboard.presentation.screen.lesson_leaderboard.LessonLeaderboardViewModel
import io.telvador.finelo.navigation.CompleteNavigationParams
import io.telvador.finelo.quests.presentation.navigation.QuestUpdateRoute
import io.telvador.finelo.quests.presentation.screen.quest_home.QuestHomeViewModel
import io.telvador.finelo.quests.presentation.screen.quest_updates.QuestUpdateViewModel
import io.telvador.finelo.streaks.R
import io.telvador.finelo.streaks.presentation.navigation.StreakUpdateRoute
import io.telvador.finelo.streaks.presentation.screen.calendar.StreakCalendarViewModel
import io.telvador.finelo.streaks.presentation.screen.streak_updates.StreakUpdateViewModel
import java.time.DayOfWeek
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import questparams.CompleteQuestParams
import review.ReviewNavigationParams

class ProgressTest : AppTest() {
    @Test
    fun leaderboardsRankUsersByPoints() {
        signIn("bob@example.com", "bob")
        signIn()
        // Only Ann completes a lesson, so she must rank above Bob and hold rank 1.
        backend.completeLesson("ann@example.com", 1)
        val home = viewModel<LeaderboardHomeViewModel>(mapOf(AppContainer.LEADERBOARD_ID to 7L))
        waitUntil { home.state.value.leaderboard != null && home.state.value.profile != null }
        assertEquals(listOf("ann", "bob"), home.state.value.leaderboard!!.entries.map { it.username })
        assertEquals(1, home.state.value.leaderboard!!.userRank)
        // The lesson leaderboard gets lesson id "1" from its route and must expose it unchanged
        // once loaded.
        val lesson = viewModel<LessonLeaderboardViewModel>(LessonLeaderboardRoute(CompleteNavigationParams("1")), LessonLeaderboardRoute.typeMap)
        waitUntil { !lesson.state.value.isLoading }
        assertEquals("1", lesson.state.value.lessonId)
    }

    @Test
    fun streakCalendarBuildsTheMonthAndShowsInfo() {
        signIn()
        // Activity days are UTC epoch days, so adding today - 1 and today makes a two-day streak.
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toEpochDay()
        backend.account("ann@example.com")!!.activityDays.addAll(listOf(today - 1, today))
        val vm = viewModel<StreakCalendarViewModel>()
        val events = collect(vm.effects)
        waitUntil { vm.state.value.days.isNotEmpty() && backend.events.any { "streak_calendar" in it.toString() } }
        assertEquals(2, vm.state.value.status!!.days)
        val days = vm.state.value.days
        // The grid covers whole weeks from Monday to Sunday, so its size is a multiple of seven.
        assertTrue(days.size % 7 == 0 && days.first().date.dayOfWeek == DayOfWeek.MONDAY && days.last().date.dayOfWeek == DayOfWeek.SUNDAY)
        val todayCell = days.single { it.isToday }
        // Today is active and ends the streak, which spans two days and so is not single-day.
        assertTrue(todayCell.status && todayCell.isEndStreakDay && !todayCell.isSingleDayStreak)
        // Yesterday can fall outside the grid, for example when today is Monday the first and the
        // grid starts that week, so it is checked only if present.
        days.singleOrNull { it.date.date == todayCell.date.date.minus(1, DateTimeUnit.DAY) }?.let { assertTrue(it.isStartStreakDay) }
        run { vm.showStreakInfo() }
        waitUntil { events.isNotEmpty() }
        with((events.single() as StreakCalendarEvent.ShowStreakInfo).info) {
            // The info count shows the two streak days with two decimals.
            assertEquals("2.00", count)
            assertEquals(TextResource(R.string.streak_calendar_info_title), title)
        }
        // Marking the days request as an outage must give a newly built calendar view model an
        // error state.
        backend.outages.add("GET /streak/days")
        val failed = viewModel<StreakCalendarViewModel>()
        waitUntil { failed.state.value.error != null }
    }

    @Test
    fun streakAndQuestUpdates() {
        signIn()
        val streak = viewModel<StreakUpdateViewModel>(StreakUpdateRoute(ReviewNavigationParams("1", questDone = true)), StreakUpdateRoute.typeMap)
        waitUntil { !streak.state.value.isLoading }
        assertTrue(streak.state.value.questDone && streak.state.value.profile!!.username == "ann")
        // Read without waiting, so the quest home view model must not be loading right after
        // creation.
        assertEquals(false, viewModel<QuestHomeViewModel>().uiStateFlow.value.isLoading)
        backend.completeLesson("ann@example.com", 1)
        val quests = viewModel<QuestUpdateViewModel>(QuestUpdateRoute(CompleteQuestParams("1", true)), QuestUpdateRoute.typeMap)
        waitUntil { quests.state.value.quests.size == 2 && quests.state.value.username == "ann" }
        // After lesson 1 is completed, the quest update screen must load two quests and report the
        // streak as updated.
        assertTrue(quests.state.value.isStreakUpdated)
    }

    @Test
    fun certificatesOpenClaimAndReload() {
        signIn()
        val vm = viewModel<CertificatesViewModel>()
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.certificates.size == 2 }
        // Clicking the first certificate at this point must emit OpenCourse for its course.
        vm.onAction(CertificatesAction.CertificateClicked(vm.state.value.certificates.first()))
        backend.completeLesson("ann@example.com", 1)
        // A second list view model must see the first certificate turn Available after lesson 1;
        // the original instance is then updated through CertificateClaimed.
        val reopened = viewModel<CertificatesViewModel>()
        waitUntil { reopened.state.value.certificates.firstOrNull()?.status == CertificateStatus.Available }
        vm.onAction(CertificatesAction.CertificateClaimed(CertificateDetailsArgs(true, "cert-budget", "budget", "Budgeting basics", "")))
        waitUntil { !vm.state.value.isLoading && vm.state.value.certificates.first().status == CertificateStatus.Available }
        val available = vm.state.value.certificates.first()
        vm.onAction(CertificatesAction.CertificateClicked(available))
        val args = ClaimingCertificateArgs("budget", "Budgeting basics", null)
        vm.onAction(CertificatesAction.ClaimConfirmed(args, "Ann Lee"))
        // Checked without waiting, so ClaimConfirmed must set isClaiming synchronously.
        assertTrue(vm.state.value.isClaiming)
        // The name given on confirmation must be stored against "cert-budget" on the backend.
        waitUntil { backend.account("ann@example.com")!!.certificateNames["cert-budget"] == "Ann Lee" && !vm.state.value.isClaiming }
        vm.onAction(CertificatesAction.CertificateClaimed(CertificateDetailsArgs(true, "cert-budget", "budget", "Budgeting basics", "")))
        waitUntil { !vm.state.value.isClaiming && vm.state.value.certificates.first().status == CertificateStatus.Claimed }
        vm.onAction(CertificatesAction.BackClicked)
        waitUntil { effects.size == 3 }
        assertEquals(
            listOf(CertificatesEffect.OpenCourse("budget", "Budgeting basics"), CertificatesEffect.OpenClaiming(args), CertificatesEffect.NavigateBack(true)),
            effects,
        )

        // No action is sent to the claiming view model; opening it with its route arguments must
        // emit Claimed and save "cert-stocks" for course "stocks".
        val claiming = viewModel<ClaimingCertificateViewModel>(
            CertificatesRoute.ClaimingCertificate(ClaimingCertificateArgs("stocks", "Investing in shares", "Ann")),
            CertificatesRoute.ClaimingCertificate.typeSerializers,
        )
        val events = collect(claiming.events)
        waitUntil { events.isNotEmpty() }
        assertEquals(ClaimingCertificateEvent.Claimed, events.single())
        assertTrue("cert-stocks" in backend.account("ann@example.com")!!.savedCertificates)
    }
}
