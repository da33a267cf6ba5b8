package auth

import result.Result

/** Signs a user in; called as `login(email, password)`. */
class LoginUseCase(private val authRepository: AuthRepository) {
    /**
     * Only the email is trimmed; the password goes through exactly as typed.
     */
    suspend operator fun invoke(email: String, password: String): Result<Session> =
        authRepository.signIn(email.trim(), password)
}
