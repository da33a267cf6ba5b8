package streak

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import domain.StreakKind
import kotlinx.serialization.Serializable
import result.Result
import result.resultOf

/**
 * Same fields as StreakStatus, but a distinct type; the two are not interchangeable.
 */
@Serializable
data class Streak(val days: Int, val extendedToday: Boolean)

@Serializable
data class StreakStatus(val days: Int, val extendedToday: Boolean)

@Serializable
data class StreakDetails(val longest: Int, val total: Int)

@Serializable
data class StreakInfoData(val kind: StreakKind, val label: String, val count: Int)

/**
 * loadQuizData builds it without a score, leaving score null.
 */
@Serializable
data class QuizData(val lessonId: String, val courseTitle: String, val instrument: String, val score: Int? = null)

/** The user's learning streak, kept by the backend. */
class StreakRepository(private val backend: BackendClient) {
    private val _streak = MutableStateFlow<Streak?>(null)
    private val _quizResult = MutableStateFlow<QuizData?>(null)
    val streak: StateFlow<Streak?> = _streak
    val quizResult: StateFlow<QuizData?> = _quizResult

    suspend fun loadStatus(): Result<StreakStatus> = resultOf { backend.get("streak/status") }

    suspend fun loadDetails(): Result<StreakDetails> = resultOf { backend.get("streak/details") }

    /** The active days, as ISO dates, of the month of [date] (MM-dd-yyyy). */
    suspend fun loadDays(date: String): Result<List<String>> = resultOf { backend.get("streak/days?date=$date") }

    suspend fun loadInfo(): Result<StreakInfoData?> = resultOf { backend.get("streak/info") }

    /** Starts the quiz of [lessonId] on the backend, for the course and instrument it is about. */
    suspend fun loadQuizData(lessonId: String, courseTitle: String, instrument: String) {
        // The post's reply replaces the quiz result; a failure leaves the previous one.
        runCatching { _quizResult.value = backend.post("quiz/load", QuizData(lessonId, courseTitle, instrument)) }
    }

    suspend fun observeQuizResult() {
        // A failure leaves the previous result.
        runCatching { _quizResult.value = backend.get("quiz/result") }
    }

    suspend fun observeStreak() {
        // Any failure sets the streak to null, clearing an earlier value, unlike the quiz result.
        _streak.value = getStreak()
    }

    /** The streak as of [epochSecond]: a day missed before then has broken it. */
    suspend fun getStreak(): Streak? = runCatching { refreshStreak(System.currentTimeMillis() / 1000) }.getOrNull()

    /**
     * Throws on failure; getStreak is the catching wrapper.
     */
    suspend fun refreshStreak(epochSecond: Long): Streak = backend.get("streak?at=$epochSecond")
}
