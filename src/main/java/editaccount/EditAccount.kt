/*
 * Defines the account editing screen's state, actions and navigation events.
 */
package editaccount

import profileargs.ChangeEmailArgs
import validation.UsernameValidationResult

/**
 * staticUsername is kept apart from the edited username, so the typed value can be told from the
 * starting one.
 */
data class EditEmailUsernameUiState(
    val username: String = "",
    val staticUsername: String = "",
    val email: String = "",
    val usernameValidation: UsernameValidationResult? = null,
    val isLoading: Boolean = false,
)

/**
 * Actions for editing and saving the username, for dismissing, and for moving to change the email.
 */
sealed interface EditEmailUsernameAction
data object BackClicked : EditEmailUsernameAction
data object DismissClicked : EditEmailUsernameAction
data class UsernameChanged(val text: String) : EditEmailUsernameAction
data object SaveClicked : EditEmailUsernameAction
data object ChangeEmailClicked : EditEmailUsernameAction

/**
 * Events for leaving the screen, or for opening change-email with its args.
 */
sealed interface EditEmailUsernameEvent
data object NavigateBack : EditEmailUsernameEvent
data object Dismiss : EditEmailUsernameEvent
data class NavigateToChangeEmail(val args: ChangeEmailArgs) : EditEmailUsernameEvent
