/*
 * Exercises the pathway view model through lesson progress, lesson actions and the certificate
 * claim, and the learning-paths screens through locking and navigation. In the first test the
 * backend's completed lessons drive the header's percentage and badge colour, and actions emit
 * effects in call order. A second pathway view model, built later, must show the same badge, so
 * that state comes from loaded data.
 */
package io.telvador.finelo.pathway

import badge.BadgeInProgress
import badge.BadgeIssued
import badge.BadgeReady
import contract.BackClicked
import contract.CertificateClicked
import contract.ClaimCertificate
import contract.DismissDialog
import contract.NavigateBack
import contract.OpenCertificateClaim
import contract.OpenLesson
import contract.OpenShareSheet
import contract.PathwayAction
import contract.Refresh
import contract.ShareLessonClicked
import contract.ShowCertificate
import contract.UnlockNextLesson
import io.telvador.finelo.AppTest
import io.telvador.finelo.learning_journey.presentation.navigation.LearningJourneyRoute
import io.telvador.finelo.learning_journey.presentation.screens.details.LearningPathDetailsArgs
import io.telvador.finelo.learning_journey.presentation.screens.details.LearningPathDetailsViewModel
import io.telvador.finelo.learning_journey.presentation.screens.paths.LearningPathsEffect
import io.telvador.finelo.learning_journey.presentation.screens.paths.LearningPathsViewModel
import io.telvador.finelo.welcome.presentation.navigation.WelcomeRoute
import lesson.ItemAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import progress.ProgressStatus

class PathwayTest : AppTest() {
    @Test
    fun pathwayLoadsItsHeaderAndActionsLeadOn() {
        signIn()
        backend.completeLesson("ann@example.com", 1)
        val vm = container.pathwayViewModel(1)
        val events = collect(vm.effects)
        waitUntil { vm.stateHolder.value.header != null }
        with(vm.stateHolder.value.header!!) {
            // Lesson 1 of the two lessons is done, so the header shows 1 / 2 = 50% with two
            // decimals.
            assertEquals("50.00%", progressText)
            assertEquals(BadgeInProgress, progressColor)
        }
        vm.onAction(UnlockNextLesson)
        // Read without waiting, so UnlockNextLesson must update the pathway state synchronously
        // and move lesson 2 to IN_PROGRESS.
        val lessons = vm.stateHolder.value.pathway!!.content.chapters.flatMap { it.lessons }
        assertEquals(listOf(ProgressStatus.COMPLETED, ProgressStatus.IN_PROGRESS), lessons.map { it.status })
        vm.onAction(PathwayAction(lessons[1], ItemAction.LISTEN, true))
        vm.onAction(ShareLessonClicked(lessons[1]))
        vm.onAction(BackClicked)
        // Besides the three effects, the wait needs lesson 2 to be both saved and started on the
        // backend account.
        waitUntil { events.size == 3 && 2L in backend.account("ann@example.com")!!.savedLessons && 2L in backend.account("ann@example.com")!!.startedLessons }
        assertTrue((events[0] as OpenLesson).args.let { it.autoPlayAudio && it.lessonId == "2" && it.pathwayId == "1" })
        // The share payload is checked as JSON text for the lesson's name.
        assertTrue("\"lessonName\":\"Saving on purpose\"" in (events[1] as OpenShareSheet).payload)
        assertEquals(NavigateBack, events[2])
        assertTrue(2L in backend.account("ann@example.com")!!.startedLessons)

        backend.completeLesson("ann@example.com", 2)
        // Two screen-opened calls in a row must still leave the header BadgeReady once both
        // lessons are done.
        vm.onScreenOpened(WelcomeRoute)
        vm.onScreenOpened(WelcomeRoute)
        waitUntil { vm.stateHolder.value.header!!.progressColor == BadgeReady }
        val fresh = container.pathwayViewModel(1)
        waitUntil { fresh.stateHolder.value.header != null }
        assertEquals(BadgeReady, fresh.stateHolder.value.header!!.progressColor)
        vm.onAction(CertificateClicked("header"))
        waitUntil { events.size == 4 }
        val claim = (events[3] as OpenCertificateClaim).args
        // The claim arguments taken from the fourth effect are sent back with a name, and the
        // claim must turn the header BadgeIssued and fill the certificate.
        vm.onAction(ClaimCertificate("Ann Lee", claim))
        waitUntil { vm.stateHolder.value.header!!.progressColor == BadgeIssued && vm.stateHolder.value.certificate != null }
        vm.onAction(CertificateClicked("header"))
        vm.onAction(DismissDialog)
        vm.onAction(Refresh)
        waitUntil { events.size == 5 }
        // Once issued, clicking the header certificate shows it with a resource URL ending in
        // "/1.pdf", and after DismissDialog and Refresh no certificate is left in state.
        assertTrue((events[4] as ShowCertificate).data.resourceUrl.endsWith("/1.pdf"))
        assertEquals(null, vm.stateHolder.value.certificate)
    }

    @Test
    fun learningPathsUnlockFromOnboardingAndOpenLessons() {
        signIn()
        val locked = viewModel<LearningPathsViewModel>(LearningJourneyRoute.LearningPaths())
        val lockedEffects = collect(locked.effects)
        waitUntil { locked.state.value.lessons.size == 2 }
        // On the screen not opened from onboarding, selecting a lesson must yield exactly one
        // Unavailable effect.
        locked.onLessonSelected("lp1", "1")
        val vm = viewModel<LearningPathsViewModel>(LearningJourneyRoute.LearningPaths(isOpenedFromOnboarding = true))
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.unlockedPath && vm.state.value.lessons.size == 2 && lockedEffects.isNotEmpty() }
        assertEquals(LearningPathsEffect.Unavailable, lockedEffects.single())
        // Opened from onboarding, the path is unlocked, so selecting lesson 2 navigates with that
        // lesson's title.
        vm.onLessonSelected("lp1", "2")
        waitUntil { effects.isNotEmpty() }
        assertEquals("Saving on purpose", (effects.single() as LearningPathsEffect.NavigateToLesson).args.title)

        // The details view model gets its path id through the route, and the route's typeMap
        // carries the custom argument type.
        val details = viewModel<LearningPathDetailsViewModel>(
            LearningJourneyRoute.LearningPathDetails(LearningPathDetailsArgs("lp1")), LearningJourneyRoute.LearningPathDetails.typeMap,
        )
        waitUntil { details.state.value.path != null }
        assertEquals("Start with money", details.state.value.path!!.title)
    }
}
