package auth

import validation.EmailValidationResult

/** Sets the text field [field] names: 2 the username, 3 the email, 4 the password confirmation. */
class RegistrationUpdateAction(private val value: String, private val field: Int) : RegistrationReducer {
    /**
     * Any other field number leaves the state unchanged. The password is set by
     * RegistrationPasswordInputChange instead.
     */
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = when (field) {
        2 -> state.copy(username = value)
        3 -> state.copy(email = value)
        4 -> state.copy(confirmPassword = value)
        else -> state
    }
}

/** Shows the email's validation result. */
class LoginUpdateEmailAction(private val result: EmailValidationResult, private val field: Int) : RegistrationReducer {
    /**
     * Only the validation result changes; the typed email stays as it is.
     */
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = state.copy(emailValidation = result)
}

data class LoginUiState(val email: String = "")

data class LoginSuccessEvent(val success: Boolean)
