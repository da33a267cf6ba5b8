package auth


/** Kind 6 takes the typed verification code from [source]; kind 7 marks the password as touched. */
class RegistrationStateUpdate(private val kind: Int, private val source: Any) : RegistrationReducer {
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = when (kind) {
        // Kind 6 requires source to be a RegistrationCodeChanged, or the cast throws
        // ClassCastException.
        6 -> state.copy(verificationCode = (source as RegistrationCodeChanged).value)
        7 -> state.copy(isPasswordTouched = true)
        else -> state
    }
}
