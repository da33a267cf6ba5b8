/*
 * Defines the change-email screen's state, actions and close event.
 */
package changeemail

import codeinput.CodeInputState
import validation.EmailValidationResult

/**
 * Holds both the new email with its validation and the code-entry state in one value.
 */
data class ChangeEmailUiState(
    val newEmail: String,
    val emailValidation: EmailValidationResult,
    val isLoading: Boolean,
    val codeInput: CodeInputState,
)

/**
 * Actions for editing and submitting the email, then for entering and verifying the code.
 */
sealed interface ChangeEmailAction
data object CloseClicked : ChangeEmailAction
data object DialogDismissed : ChangeEmailAction
data class EmailChanged(val text: String) : ChangeEmailAction
data object ContinueClicked : ChangeEmailAction
data class CodeChanged(val text: String) : ChangeEmailAction
data object VerifyCodeClicked : ChangeEmailAction
data object CodeInputFocused : ChangeEmailAction

/**
 * The single event, closing the screen.
 */
sealed interface ChangeEmailEvent
data object CloseScreen : ChangeEmailEvent
