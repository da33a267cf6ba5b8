/*
 * Drives the onboarding view model from opening through its actions, then completes onboarding
 * directly. Opening must fill lessons, skills, achievements and a zero-day streak, and record both
 * a view event and a GET /onboarding call on the backend. Next must move both the backend account
 * and the state to BEGINNER before the remaining actions are checked against the effects they
 * emit.
 */
package io.telvador.finelo.onboarding

import appdata.PreferenceKeys
import onboarding.OnboardingAction
import onboarding.OnboardingEffect
import io.telvador.finelo.AppTest
import io.telvador.finelo.onboarding.presentation.screens.onboarding_skills.viewmodel.SkillsViewModel
import io.telvador.finelo.onboarding.presentation.viewmodel.OnboardingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import onboarding.OnboardingStep

class OnboardingViewModelTest : AppTest() {
    @Test
    fun openingLoadsAndActionsMoveThroughTheSteps() {
        signIn()
        val vm = viewModel<OnboardingViewModel>()
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.lessons.size == 3 && vm.state.value.unlockedSkills.isNotEmpty() && vm.state.value.achievements.size == 3 && vm.state.value.streak != null }
        assertEquals(0, vm.state.value.streak!!.days)
        // The event name's string form carries its quotes, so the comparison includes them.
        waitUntil { backend.events.any { it["name"].toString() == "\"view_opened\"" } && "GET /onboarding" in backend.calls }

        vm.onAction(OnboardingAction.Next)
        waitUntil { backend.account("ann@example.com")!!.onboardingStep == "BEGINNER" }
        assertEquals(OnboardingStep.BEGINNER, vm.state.value.step)
        vm.onAction(OnboardingAction.SelectSkill(2))
        // Read straight after the action, so SelectSkill must update the state synchronously.
        assertEquals(2, vm.state.value.selectedIndex)
        vm.onAction(OnboardingAction.SelectStep(OnboardingStep.ADVANCED))
        vm.onAction(OnboardingAction.Finish)
        vm.onAction(OnboardingAction.Start)
        // Five actions have been sent but only three effects are expected, and the assertion below
        // fixes their order.
        waitUntil { effects.size == 3 }
        assertEquals(listOf(OnboardingEffect.GoHome, OnboardingEffect.OpenPaywall, OnboardingEffect.GoBack), effects)

        run { vm.completeOnboarding() }
        assertTrue(backend.account("ann@example.com")!!.onboardingCompleted)
        // Completion must show up both on the backend account and in the local preference, which
        // defaults to false when absent.
        assertTrue(container.appPreferencesRepository.getPreference(PreferenceKeys.ONBOARDING_COMPLETED, false))
        assertEquals(OnboardingStep.ENTRY, viewModel<SkillsViewModel>().state.value.step)
    }
}
