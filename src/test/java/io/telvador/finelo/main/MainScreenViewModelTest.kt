/*
 * Checks that the main screen's view model refreshes account activation only when its route does
 * not set treatAsActivated, then loads the profile, turns an app-bus "lesson_completed" post into
 * an event and leaves an active subscription. The first view model, built with the flag, is waited
 * on until two quests load, so the unactivated check runs after it has done its loading.
 */
package io.telvador.finelo.main

import io.telvador.finelo.AppTest
import io.telvador.finelo.main.presentation.navigation.MainScreenRoute
import io.telvador.finelo.main.presentation.screen.MainScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenViewModelTest : AppTest() {
    @Test
    fun refreshesActivationUnlessTheRouteTreatsTheUserAsActivated() {
        signIn()
        run { container.registrationRepository.scheduleTrialSubscription(System.currentTimeMillis() + 60_000, true) }
        viewModel<MainScreenViewModel>(MainScreenRoute(treatAsActivated = true))
        waitUntil { container.profileSettingsRepository.quests.value.size == 2 }
        assertFalse(backend.account("ann@example.com")!!.activated)

        val vm = viewModel<MainScreenViewModel>(MainScreenRoute())
        val events = collect(vm.events)
        waitUntil { backend.account("ann@example.com")!!.activated }
        assertEquals("ann", run { container.profileRepository.getProfile() }.username)
        container.appEventBus.post("lesson_completed")
        // A list holding exactly one Unit is expected, so the single post must produce exactly one
        // event.
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf(Unit), events)
        assertTrue(run { container.subscriptionRepository.loadSubscription() }.active)
    }
}
