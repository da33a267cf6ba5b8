/*
 * Talks to the backend for sign-in, session checks, the profile and username lookup, and also logs
 * the quiz screens' analytics. signIn posts the credentials. On success it sets the backend token
 * and saves the session to both the user data store and the app preferences before returning it,
 * with resultOf wrapping the whole outcome. Each quiz logging method sends one named event through
 * AnalyticsRepository.
 */
package auth

import appdata.UserDataRepository
import io.telvador.finelo.app.BackendClient
import analytics.AnalyticsRepository
import base.PaywallType
import kotlinx.serialization.Serializable
import quizmodel.QuizAnswer
import quizmodel.QuizQuestion
import preferences.AppPreferencesRepository
import profile.Profile
import result.Result
import result.resultOf

@Serializable
data class Credentials(val email: String, val password: String)

@Serializable
data class Session(val userId: String, val token: String, val expiresInMillis: Long, val username: String, val email: String, val language: String? = null)

@Serializable
data class NameChange(val name: String)

@Serializable
data class Availability(val available: Boolean)

/** Sign-in and the signed-in user's session with the backend. */
class AuthRepository(
    private val backend: BackendClient,
    private val userDataRepository: UserDataRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val analytics: AnalyticsRepository,
) {
    suspend fun signIn(email: String, password: String): Result<Session> = resultOf {
        // The steps inside also run only after the post returns a Session, so a failed login
        // leaves the token and the stored session as they were.
        backend.post<Session, Credentials>("auth/login", Credentials(email, password)).also {
            backend.token = it.token
            userDataRepository.saveSession(it.userId, it.token, it.expiresInMillis, it.language)
            appPreferencesRepository.saveAccount(it.username, it.email, it.token)
        }
    }

    /** Asks the backend whether the session saved with [sessionExpiryMillis] still has its user. */
    suspend fun fetchUser(sessionExpiryMillis: Long): Result<UserResult> =
        resultOf { backend.get("auth/session?expiry=$sessionExpiryMillis") }

    /**
     * Unlike signIn, this method and updateName are not wrapped in resultOf, so an exception from
     * the backend reaches the caller.
     */
    suspend fun fetchProfile(): Profile = backend.get("profile")

    suspend fun updateName(name: String): Profile = backend.post("profile/name", NameChange(name))

    fun logPageSelected(page: Int) = analytics.logEvent("quiz_page_selected", mapOf("page" to page))
    fun logItemSelected(item: String) = analytics.logEvent("quiz_item_selected", mapOf("item" to item))
    fun logAnalysisStarted() = analytics.logEvent("quiz_analysis_started")
    fun logQuizFinished() = analytics.logEvent("quiz_finished")
    fun logQuestionAnswered(question: QuizQuestion) = analytics.logEvent("quiz_question_answered", mapOf("question" to question.id))
    fun logLevelPageAdded() = analytics.logEvent("quiz_level_page_added")
    fun logFinishClicked() = analytics.logEvent("quiz_finish_clicked")
    /**
     * Logs the answer's text, not an id, together with the question id.
     */
    fun logAnswerSelected(question: QuizQuestion, answer: QuizAnswer) =
        analytics.logEvent("quiz_answer_selected", mapOf("question" to question.id, "answer" to answer.text))
    fun logPaywallType(type: PaywallType) = analytics.logEvent("quiz_paywall_type", mapOf("type" to type))

    /**
     * Only the available flag of the backend's reply is returned.
     */
    suspend fun isUsernameAvailable(username: String): Boolean =
        backend.get<Availability>("auth/username?name=$username").available
}
