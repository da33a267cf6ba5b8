package Ca

import xa.OnboardingStep
import xa.SkillOption
import xa.SkillsHeader

data class SkillsState(val step: OnboardingStep, val header: SkillsHeader, val cards: List<SkillOption>)
