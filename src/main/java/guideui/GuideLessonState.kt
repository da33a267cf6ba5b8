/*
 * Progress of a guide lesson through its guides and steps, with loading, finished and skipped
 * flags.
 */
package guideui

import io.telvador.finelo.simulator.domain.model.GuideContent

data class GuideLessonState(
    val isLoading: Boolean,
    val progress: Float,
    val isFinished: Boolean,
    val guideIndex: Int?,
    val stepIndex: Int?,
    val guides: List<GuideContent>,
    val isSkipped: Boolean,
)
