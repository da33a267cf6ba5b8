package usernamevalidation

import auth.AuthRepository
import validation.UsernameAvailable
import validation.UsernameInvalid
import validation.UsernameTaken
import validation.UsernameValidationResult

/** A username is valid in form when it has 3 to 20 letters, digits or underscores; the backend says whether it is free. */
class UsernameValidator(private val authRepository: AuthRepository) {
    suspend fun validate(username: String): UsernameValidationResult = when {
        // Form is checked first, so a malformed name never reaches the backend.
        !FORM.matches(username) -> UsernameInvalid
        authRepository.isUsernameAvailable(username) -> UsernameAvailable
        else -> UsernameTaken
    }

    private companion object {
        /**
         * \w matches letters, digits and underscore; matches needs the whole string, so "ab" and a
         * 21-character name both fail.
         */
        val FORM = Regex("\\w{3,20}")
    }
}
