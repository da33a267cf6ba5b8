package auth

import A8.UserDataRepository
import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable
import preferences.AppPreferencesRepository
import profile.Profile
import result.Result
import result.resultOf
import u7.UserResult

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
) {
    suspend fun signIn(email: String, password: String): Result<Session> = resultOf {
        backend.post<Session, Credentials>("auth/login", Credentials(email, password)).also {
            backend.token = it.token
            userDataRepository.saveSession(it.userId, it.token, it.expiresInMillis, it.language)
            appPreferencesRepository.saveAccount(it.username, it.email, it.token)
        }
    }

    /** Asks the backend whether the session saved with [sessionExpiryMillis] still has its user. */
    suspend fun fetchUser(sessionExpiryMillis: Long): Result<UserResult> =
        resultOf { backend.get("auth/session?expiry=$sessionExpiryMillis") }

    suspend fun fetchProfile(): Profile = backend.get("profile")

    suspend fun updateName(name: String): Profile = backend.post("profile/name", NameChange(name))

    suspend fun isUsernameAvailable(username: String): Boolean =
        backend.get<Availability>("auth/username?name=$username").available
}
