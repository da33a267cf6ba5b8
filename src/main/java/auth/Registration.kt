/*
 * Defines the registration screen's state, its actions and events, and the reducers that change
 * the state. Each reducer takes (state, current) and returns a new RegistrationUiState. Every
 * reducer shown here builds its result from the first argument alone. RegistrationStateChange
 * holds a fixed copy lambda per object, while the classes below carry the values to write, such as
 * the password and its rule flags.
 */
package auth

import result.ErrorType
import validation.EmailValidationResult
import validation.UsernameValidationResult

/**
 * hasPasswordRuleErrors is stored as it is given and is not computed here from the three specific
 * rule flags.
 */
data class RegistrationUiState(
    val email: String = "",
    val username: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val verificationCode: String = "",
    val resendCooldown: Int = 0,
    val isPasswordVisible: Boolean = false,
    val isConfirmVisible: Boolean = false,
    val isPasswordTouched: Boolean = false,
    val isCodeComplete: Boolean = false,
    val isPasswordTooShort: Boolean = false,
    val isLowercaseMissing: Boolean = false,
    val isDigitMissing: Boolean = false,
    val hasPasswordRuleErrors: Boolean = false,
    val isPasswordMismatch: Boolean = false,
    val emailValidation: EmailValidationResult? = null,
    val usernameValidation: UsernameValidationResult? = null,
)

/** A state change that registration applies with updateState. */
typealias RegistrationReducer = (RegistrationUiState, RegistrationUiState) -> RegistrationUiState

/**
 * Actions the screen sends: the data objects carry no value, while the data classes carry the
 * typed text.
 */
sealed interface RegistrationAction
data class RegistrationFieldAction(val value: String) : RegistrationAction
data class RegistrationConfirmPasswordChanged(val value: String) : RegistrationAction
data object RegistrationConfirmVisibilityToggled : RegistrationAction
data object RegistrationPasswordVisibilityToggled : RegistrationAction
data class RegistrationPasswordChanged(val value: String) : RegistrationAction
data class RegistrationUsernameChanged(val value: String) : RegistrationAction
data object RegistrationPasswordFocusLost : RegistrationAction
data object RegistrationStartAction : RegistrationAction
data object RegistrationNextAction : RegistrationAction
data object RegistrationSubmitAction : RegistrationAction
data object RegistrationSendCodeAction : RegistrationAction
data object RegistrationVerifyCodeAction : RegistrationAction
data object RegistrationBackAction : RegistrationAction
data class RegistrationCodeChanged(val value: String) : RegistrationAction
data object RegistrationCheckUsernameAction : RegistrationAction

/**
 * Events are standalone types with no common sealed parent.
 */
data object RegistrationCooldownEvent
data object RegistrationSuccessEvent
data object RegistrationLoginFailedEvent
data object RegistrationVerifyEvent
data object RegistrationNavigateBackEvent
data class RegistrationErrorEvent(val error: ErrorType)
data class RegistrationServerErrorEvent(val message: String)

/**
 * Each subclass supplies its change as a receiver lambda, which is applied to the first argument.
 */
sealed class RegistrationStateChange(private val change: RegistrationUiState.() -> RegistrationUiState) : RegistrationReducer {
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = state.change()

    /**
     * Toggles flip the current flag, so two toggles restore the flag's original value.
     */
    data object ConfirmVisibilityToggled : RegistrationStateChange({ copy(isConfirmVisible = !isConfirmVisible) })
    data object PasswordVisibilityToggled : RegistrationStateChange({ copy(isPasswordVisible = !isPasswordVisible) })
    data object CodeComplete : RegistrationStateChange({ copy(isCodeComplete = true) })
}

/**
 * Writes the password and the three rule flags it is given, leaving hasPasswordRuleErrors and
 * isPasswordMismatch as they were.
 */
class RegistrationPasswordInputChange(
    private val value: String,
    private val source: Any,
    private val tooShort: Boolean,
    private val lowercaseMissing: Boolean,
    private val digitMissing: Boolean,
) : RegistrationReducer {
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = state.copy(
        password = value,
        isPasswordTooShort = tooShort,
        isLowercaseMissing = lowercaseMissing,
        isDigitMissing = digitMissing,
    )
}

/**
 * Sets all five rule flags at once and leaves the password text unchanged.
 */
class RegistrationPasswordRulesChange(
    private val source: Any,
    private val tooShort: Boolean,
    private val lowercaseMissing: Boolean,
    private val digitMissing: Boolean,
    private val hasRuleErrors: Boolean,
    private val mismatch: Boolean,
) : RegistrationReducer {
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = state.copy(
        isPasswordTooShort = tooShort,
        isLowercaseMissing = lowercaseMissing,
        isDigitMissing = digitMissing,
        hasPasswordRuleErrors = hasRuleErrors,
        isPasswordMismatch = mismatch,
    )
}

/**
 * Only usernameValidation changes, and it takes the given result whatever field holds.
 */
class RegistrationUsernameAvailabilityChange(
    private val result: UsernameValidationResult,
    private val field: Int,
) : RegistrationReducer {
    override fun invoke(state: RegistrationUiState, current: RegistrationUiState) = state.copy(usernameValidation = result)
}
