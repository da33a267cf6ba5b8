package profile

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable

/**
 * Every field except id, username and email has a default when omitted, e.g. balance 0.0.
 */
@Serializable
data class Profile(
    val id: String,
    val username: String,
    val email: String,
    val firstName: String = "",
    val balance: Double = 0.0,
    val points: Int = 0,
)

@Serializable
data class ProfileTest(val key: String, val title: String, val score: Int)

/**
 * Only kind and text are required; rating is null and options empty when omitted.
 */
@Serializable
data class SurveyAnswer(val kind: String, val text: String, val rating: Int? = null, val options: List<String> = emptyList(), val courseId: String? = null)

@Serializable
data class AudioSetting(val enabled: Boolean)

/**
 * All fields are required.
 */
@Serializable
data class ReviewQuestion(val question: String, val answers: List<String>, val actionLabel: String)

/** The signed-in user's profile, loaded from the backend and shared by the screens. */
class ProfileRepository(private val backend: BackendClient) {
    /**
     * null until the first successful load; each later load replaces it.
     */
    private val current = MutableStateFlow<Profile?>(null)

    /** The latest profile, once one has loaded. */
    val profile: Flow<Profile> = current.filterNotNull()

    /**
     * Emits only after a profile has loaded; an equal profile from a reload is not emitted again.
     */
    fun observeBalance(): Flow<Double> = profile.map { it.balance }

    /**
     * The profile is published only on success; a thrown error leaves the old one in place.
     */
    suspend fun loadProfile(): Profile = backend.get<Profile>("profile").also { current.value = it }

    /** The profile as the backend has it now; its balance moves with every trade. */
    suspend fun getProfile(): Profile = loadProfile()

    /**
     * The setting travels wrapped as {"enabled": ...} in both directions.
     */
    suspend fun isLessonAudioEnabled(): Boolean = backend.get<AudioSetting>("profile/audio").enabled

    suspend fun setLessonAudioEnabled(enabled: Boolean): Unit = backend.post("profile/audio", AudioSetting(enabled))

    suspend fun getLessonReview(lessonId: String): ReviewQuestion = backend.get("lessons/review?lessonId=$lessonId")

    suspend fun submitSurvey(answer: SurveyAnswer): Unit = backend.post("surveys", answer)

    /** The user's last answer to [survey], if any. */
    suspend fun getSurvey(survey: String): SurveyAnswer? = backend.get<List<SurveyAnswer>>("surveys?kind=$survey").lastOrNull()

    /**
     * force goes into the query as true or false.
     */
    suspend fun getTests(force: Boolean): List<ProfileTest> = backend.get("profile/tests?force=$force")

    /**
     * Failures are swallowed, so collectors keep the last profile.
     */
    suspend fun refreshProfile() {
        runCatching { loadProfile() }
    }
}
