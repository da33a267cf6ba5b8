/*
 * The onboarding steps and the card types onboarding shows. Card fields are Android string and
 * drawable resource ids, not literal text.
 */
package onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class OnboardingStep { ENTRY, BEGINNER, BASIC, ADVANCED }

enum class SkillsHeader { DEFAULT }

data class FeatureCard(@StringRes val title: Int, @StringRes val description: Int, val category: FeatureCategory)

data class SkillOption(@StringRes val title: Int, @StringRes val subtitle: Int, @StringRes val hint: Int, @DrawableRes val icon: Int)
