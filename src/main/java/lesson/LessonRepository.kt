package lesson

import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.core.domain.Result
import io.telvador.finelo.core.domain.resultOf
import io.telvador.finelo.simulator.domain.model.Guide
import io.telvador.finelo.simulator.domain.model.GuideType
import kotlinx.serialization.Serializable
import model.LessonContent
import preferences.AppPreferencesRepository

@Serializable
data class LessonSummary(val id: Long, val title: String, val completed: Boolean = false)

/**
 * The app's lessons and guides repository. One instance serves lessons and guides, with
 * [executor] the dispatcher their calls run on; another serves the portfolio's price stream, with
 * [executor] its socket client and [priceListener] its price listener.
 */
class LessonRepository(
    private val backend: BackendClient,
    private val preferences: AppPreferencesRepository,
    val executor: Any,
    val priceListener: Any,
) {
    /**
     * Backend failures throw from these two calls, unlike the Result-wrapped calls below.
     */
    suspend fun getLessons(): List<LessonSummary> = backend.get("lessons")

    suspend fun getLessonContent(lessonId: String): LessonContent = backend.get("lessons/content?id=$lessonId")

    /**
     * Any failure, apart from cancellation, becomes Result.Error instead of throwing.
     */
    suspend fun isGuideShown(type: GuideType): Result<Boolean> = resultOf { preferences.isGuideShown(type.name) }

    suspend fun getGuide(type: GuideType): Result<Guide> = resultOf { backend.get("guides?type=$type") }
}
