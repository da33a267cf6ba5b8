/*
 * The skills screen's current step, header style and skill cards.
 */
package onboarding


data class SkillsState(val step: OnboardingStep, val header: SkillsHeader, val cards: List<SkillOption>)
