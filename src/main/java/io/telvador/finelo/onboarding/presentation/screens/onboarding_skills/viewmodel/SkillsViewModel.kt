/*
 * Seeds a BaseViewModel with a SkillsState at the ENTRY step, with the default header and an empty
 * card list; it declares no actions or methods of its own.
 */
package io.telvador.finelo.onboarding.presentation.screens.onboarding_skills.viewmodel

import onboarding.SkillsState
import base.BaseViewModel
import analytics.OnboardingAnalyticsManager
import onboarding.OnboardingStep
import onboarding.SkillsHeader

class SkillsViewModel(
    private val onboardingAnalyticsManager: OnboardingAnalyticsManager,
) : BaseViewModel<SkillsState>(
    SkillsState(
        step = OnboardingStep.ENTRY,
        header = SkillsHeader.DEFAULT,
        cards = emptyList(),
    ),
)
