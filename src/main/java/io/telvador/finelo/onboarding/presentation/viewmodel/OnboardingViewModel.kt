/*
 * Drives the onboarding flow as a state holder. The constructor seeds fixed feature cards and
 * skill options, and init logs a view event and starts five loaders that fill step, unlocked
 * skills, streak, achievements and lessons. onAction maps user actions to state changes and
 * one-shot effects. Every loader and step save is wrapped in runCatching, so a failure leaves the
 * matching field at its earlier value.
 */
package io.telvador.finelo.onboarding.presentation.viewmodel

import preferences.AppPreferencesRepository
import onboarding.FeatureCategory
import onboarding.OnboardingAction
import onboarding.OnboardingEffect
import onboarding.OnboardingState
import base.BaseViewModel
import androidx.lifecycle.viewModelScope
import lesson.LessonRepository
import achievements.AchievementRepository
import analytics.AnalyticsRepository
import io.telvador.finelo.R
import java.time.Clock
import kotlinx.coroutines.launch
import analytics.OnboardingAnalyticsManager
import streak.StreakRepository
import onboarding.OnboardingRepository
import onboarding.FeatureCard
import onboarding.OnboardingStep
import onboarding.SkillOption

class OnboardingViewModel(
    private val onboardingRepository: OnboardingRepository,
    private val achievementRepository: AchievementRepository,
    private val preferencesRepository: AppPreferencesRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val onboardingAnalyticsManager: OnboardingAnalyticsManager,
    private val streakRepository: StreakRepository,
    private val lessonRepository: LessonRepository,
) : BaseViewModel<OnboardingState>(createInitialState()) {

    init {
        analyticsRepository.logEvent("view_opened", "onboarding_view")
        // Each loader gets its own coroutine so they run concurrently and a slow or failing one
        // does not hold back the others; their results land in whatever order they finish.
        viewModelScope.launch {
            loadOnboardingState()
        }
        // observeSkills collects a flow that keeps suspending, so putting it in a coroutine with
        // the later loaders would stop them from ever starting.
        viewModelScope.launch {
            observeSkills()
        }
        // The UTC time is read once here, before launching, so the streak refresh uses the moment
        // the view model was created.
        val epochSecond = Clock.systemUTC().instant().epochSecond
        viewModelScope.launch {
            refreshStreak(epochSecond)
        }
        viewModelScope.launch {
            loadAchievements()
        }
        viewModelScope.launch {
            loadLessons()
        }
    }

    fun onAction(action: OnboardingAction) {
        when (action) {
            OnboardingAction.Start -> {
                sendEffect(OnboardingEffect.GoBack)
            }
            OnboardingAction.Next -> viewModelScope.launch {
                navigateNext()
            }
            OnboardingAction.Finish -> {
                // The check reads the step at the moment of the action: only ADVANCED opens the
                // paywall, and any other step behaves like Next.
                if (state.value.step == OnboardingStep.ADVANCED) {
                    viewModelScope.launch {
                        navigateToPaywall()
                    }
                } else {
                    viewModelScope.launch {
                        navigateNext()
                    }
                }
            }

            is OnboardingAction.SelectStep -> {
                val step = action.step
                viewModelScope.launch {
                    // Persisting runs in the background while the state change and the GoHome
                    // effect below are applied at once, without waiting for the save or learning
                    // whether it failed.
                    saveStep(step)
                }
                updateState { it.copy(step = step) }
                sendEffect(OnboardingEffect.GoHome)
            }

            is OnboardingAction.SelectSkill -> updateState { it.copy(selectedIndex = action.index) }
        }
    }

    fun trackStepSelected(stepIndex: Int, stepName: String) {
        viewModelScope.launch {
            onboardingAnalyticsManager.logOnboardingStepSelected(stepIndex, stepName)
        }
    }

    /**
     * Nothing here is wrapped in runCatching, so an exception from markCompleted skips the two
     * preference writes and reaches the caller, who must also supply the coroutine.
     */
    suspend fun completeOnboarding() {
        onboardingRepository.markCompleted()
        preferencesRepository.setOnboardingCompleted(true)
        preferencesRepository.clearOnboardingDraft()
    }

    private suspend fun loadOnboardingState() {
        runCatching { onboardingRepository.loadState() }.onSuccess { progress -> updateState { it.copy(step = progress.step) } }
    }

    private suspend fun observeSkills() {
        // Updates unlockedSkills on every emission until the flow ends or viewModelScope is
        // cancelled.
        runCatching { onboardingRepository.observeSkills().collect { skills -> updateState { it.copy(unlockedSkills = skills) } } }
    }

    private suspend fun refreshStreak(epochSecond: Long) {
        runCatching { streakRepository.refreshStreak(epochSecond) }.onSuccess { streak -> updateState { it.copy(streak = streak) } }
    }

    private suspend fun loadAchievements() {
        runCatching { achievementRepository.getAchievements() }.onSuccess { list -> updateState { it.copy(achievements = list) } }
    }

    private suspend fun loadLessons() {
        runCatching { lessonRepository.getLessons() }.onSuccess { lessons -> updateState { it.copy(lessons = lessons) } }
    }

    /** The step after the current one; after the last step the user goes home. */
    private suspend fun navigateNext() {
        // Example: from the step with ordinal 0 this picks entries[1]; from the last entry,
        // ordinal + 1 equals the entry count and getOrNull returns null.
        val next = OnboardingStep.entries.getOrNull(state.value.step.ordinal + 1)
        if (next == null) {
            sendEffect(OnboardingEffect.GoHome)
            return
        }
        // State moves before the save, so the screen advances even if saving fails.
        updateState { it.copy(step = next) }
        saveStep(next)
    }

    private fun navigateToPaywall() = sendEffect(OnboardingEffect.OpenPaywall)

    private suspend fun saveStep(step: OnboardingStep) {
        runCatching { onboardingRepository.saveStep(step) }
    }

    companion object {
        /**
         * Lives in the companion because it is evaluated as the superclass constructor argument,
         * before the instance exists; the three feature cards and three skill options set here are
         * never replaced by any loader.
         */
        private fun createInitialState(): OnboardingState = OnboardingState(
            step = OnboardingStep.ENTRY,
            features = listOf(
                FeatureCard(R.string.onboarding_feature_learn_title, R.string.onboarding_feature_learn_desc, category = FeatureCategory.LEARN),
                FeatureCard(R.string.onboarding_feature_simulator_title, R.string.onboarding_feature_simulator_desc, category = FeatureCategory.SIMULATOR),
                FeatureCard(R.string.onboarding_feature_leaderboard_title, R.string.onboarding_feature_leaderboard_desc, category = FeatureCategory.LEADERBOARD),
            ),
            skills = listOf(
                SkillOption(R.string.onboarding_skill_beginner_title, R.string.onboarding_skill_beginner_subtitle, R.string.onboarding_skill_beginner_hint, R.drawable.experience_icon),
                SkillOption(R.string.onboarding_skill_basic_title, R.string.onboarding_skill_basic_subtitle, R.string.onboarding_skill_basic_hint, R.drawable.basics_icon),
                SkillOption(R.string.onboarding_skill_advanced_title, R.string.onboarding_skill_advanced_subtitle, R.string.onboarding_skill_advanced_hint, R.drawable.pro_icon),
            ),
        )
    }
}
