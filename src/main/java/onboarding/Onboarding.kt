/*
 * State, user actions and one-off effects of the onboarding flow. Actions such as Start, Next or
 * SelectSkill come in. The state holds the current step, feature cards, skill options, selection
 * index and optional streak, achievements and lessons. Effects signal going back, going home or
 * opening the paywall.
 */
package onboarding

import achievements.Achievement
import lesson.LessonSummary
import streak.Streak

data class OnboardingState(
    val step: OnboardingStep,
    val features: List<FeatureCard>,
    val skills: List<SkillOption>,
    val selectedIndex: Int = 0,
    val unlockedSkills: List<String> = emptyList(),
    val streak: Streak? = null,
    val achievements: List<Achievement> = emptyList(),
    val lessons: List<LessonSummary> = emptyList(),
)

sealed interface OnboardingAction {
    data object Start : OnboardingAction
    data object Next : OnboardingAction
    data object Finish : OnboardingAction
    data class SelectStep(val step: OnboardingStep) : OnboardingAction
    data class SelectSkill(val index: Int) : OnboardingAction
}

sealed interface OnboardingEffect {
    data object GoBack : OnboardingEffect
    data object GoHome : OnboardingEffect
    data object OpenPaywall : OnboardingEffect
}
