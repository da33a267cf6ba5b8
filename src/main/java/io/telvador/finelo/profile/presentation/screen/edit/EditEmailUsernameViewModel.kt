/*
 * Drives a screen for editing the account username and opening the email change flow. State starts
 * with the stored email and a last-saved username (staticUsername) read from preferences, while
 * the editable username changes with each keystroke. Saving validates first, then calls the
 * server, and only on success copies the value into preferences and staticUsername. Dismiss rolls
 * the edit back to staticUsername, and email changes go to a separate screen through a navigation
 * event.
 */
package io.telvador.finelo.profile.presentation.screen.edit

import analytics.AuthAnalyticsManager

import androidx.lifecycle.viewModelScope

import editaccount.BackClicked
import editaccount.ChangeEmailClicked
import editaccount.Dismiss
import editaccount.DismissClicked
import editaccount.EditEmailUsernameAction
import editaccount.EditEmailUsernameEvent
import editaccount.EditEmailUsernameUiState
import editaccount.NavigateBack
import editaccount.NavigateToChangeEmail
import editaccount.SaveClicked
import editaccount.UsernameChanged

import kotlinx.coroutines.launch

import profileargs.ChangeEmailArgs
import result.ResultSuccess

import preferences.AppPreferencesRepository
import appdata.UserDataRepository

import settings.ProfileSettingsRepository

import usernamevalidation.UsernameValidator

import validation.UsernameAvailable

import viewmodel.BaseViewModel

class EditEmailUsernameViewModel(
    private val appPreferencesRepository: AppPreferencesRepository,
    private val userDataRepository: UserDataRepository,
    private val profileSettingsRepository: ProfileSettingsRepository,
    private val usernameValidator: UsernameValidator,
    private val profileAnalyticsManager: AuthAnalyticsManager,
) : BaseViewModel<EditEmailUsernameUiState, EditEmailUsernameEvent>(EditEmailUsernameUiState()) {

    init {
        viewModelScope.launch {
            // Nothing is set when no username is stored, so staticUsername keeps its initial
            // value.
            appPreferencesRepository.getUsername()?.let { name ->
                updateState { copy(staticUsername = name) }
            }
            // Validates whatever username the state holds at this point, so the screen shows a
            // validation result before any typing.
            validateUsername(_state.value.username)
        }
        // A missing stored email becomes an empty string, which is also what is later passed to
        // the change-email screen.
        updateState { copy(email = appPreferencesRepository.getEmail() ?: "") }
    }

    // Stores the validation result in the state and reports whether the username can be used
    private suspend fun validateUsername(username: String): Boolean {
        val validation = usernameValidator.validate(username)
        updateState { copy(usernameValidation = validation) }
        // Any validation result other than UsernameAvailable blocks saving.
        return validation == UsernameAvailable
    }

    fun handleAction(action: EditEmailUsernameAction) {
        when (action) {
            BackClicked -> sendEvent(NavigateBack)
            DismissClicked -> {
                // Discards unsaved edits by restoring the last value confirmed by the server.
                updateState { copy(username = staticUsername) }
                sendEvent(Dismiss)
            }

            is UsernameChanged -> updateState { copy(username = action.text) }
            SaveClicked -> {
                updateState { copy(isLoading = true) }
                viewModelScope.launch {
                    val username = _state.value.username
                    // Because of the short-circuit, an invalid username never reaches the server;
                    // the local copy is updated only when the server returns ResultSuccess.
                    if (validateUsername(username) && profileSettingsRepository.updateUsername(username) is ResultSuccess) {
                        appPreferencesRepository.saveUsername(username)
                        updateState { copy(staticUsername = username) }
                    }
                    // Runs on every path, so a failed validation or server error still ends the
                    // loading indicator.
                    updateState { copy(isLoading = false) }
                }
            }

            ChangeEmailClicked -> {
                val args = ChangeEmailArgs(email = _state.value.email)
                sendEvent(NavigateToChangeEmail(args))
            }
        }
    }

}
