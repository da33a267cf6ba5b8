/*
 * Runs a two-step email change: request a code for the new address, then confirm it with the code.
 * The old email comes from the navigation arguments and also prefills the input. Continue checks
 * that the address changed, validates it, asks the server to send a code and opens the code input.
 * Verify sends the code, records the outcome in analytics, and on success saves the email locally
 * and closes the screen.
 */
package io.telvador.finelo.profile.presentation.screen.edit.email

import analytics.AuthAnalyticsManager

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute

import apiresult.ErrorResult

import changeemail.ChangeEmailAction
import changeemail.ChangeEmailEvent
import changeemail.ChangeEmailUiState
import changeemail.CloseClicked
import changeemail.CloseScreen
import changeemail.CodeChanged
import changeemail.CodeInputFocused
import changeemail.ContinueClicked
import changeemail.DialogDismissed
import changeemail.EmailChanged
import changeemail.VerifyCodeClicked

import codeinput.CodeInputState

import validation.EmailValidator

import io.telvador.finelo.profile.presentation.navigation.ProfileRoute

import kotlinx.coroutines.launch

import profileargs.ChangeEmailArgs

import preferences.AppPreferencesRepository
import appdata.UserDataRepository

import settings.ProfileSettingsRepository

import validation.EmailValid

import viewmodel.BaseViewModel

class ChangeEmailViewModel(
    savedStateHandle: SavedStateHandle,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val userDataRepository: UserDataRepository,
    private val profileSettingsRepository: ProfileSettingsRepository,
    private val emailValidator: EmailValidator,
    private val profileAnalyticsManager: AuthAnalyticsManager,
) : BaseViewModel<ChangeEmailUiState, ChangeEmailEvent>(
    ChangeEmailUiState("", EmailValid, false, CodeInputState())
) {

    /**
     * Read once from the navigation route; this is the address before the change and stays fixed
     * for the screen's lifetime.
     */
    private val changeEmailArgs: ChangeEmailArgs = savedStateHandle.toRoute<ProfileRoute.ChangeEmail>(
        ProfileRoute.ChangeEmail.typeMap
    ).args

    init {
        // Since the input starts equal to the old email, pressing Continue without editing stops
        // at the equality check.
        updateState { copy(newEmail = changeEmailArgs.email) }
    }

    private suspend fun trackVerificationStep(success: Boolean) {
        // Each call reports both addresses, so a failed and a successful attempt can be told apart
        // by the success value.
        val trackMap = mapOf(
            "step" to "code verification",
            "success" to success.toString(),
            "old_email" to changeEmailArgs.email,
            "new_email" to _state.value.newEmail
        )
        profileAnalyticsManager.trackChangeEmail(trackMap)
    }

    // Returns true only when the new email differs from the current one, is valid and was accepted by the server
    private suspend fun checkEmailAvailability(
        email: String,
    ): Boolean {
        // An unchanged address stops here without setting any validation error, so the user sees
        // no message.
        if (email == changeEmailArgs.email) {
            updateState { copy(isLoading = false) }
            return false
        }

        val emailValidation = emailValidator.validate(email)
        if (emailValidation != EmailValid) {
            // The failing validation result is kept in state so the screen can show why the
            // address was rejected.
            updateState { copy(emailValidation = emailValidation) }
            return false
        }

        val response = profileSettingsRepository.requestEmailChange(email)
        if (response is ErrorResult) {
            // A server refusal is shown through the code input's error, not the email validation
            // field.
            updateState { copy(codeInput = codeInput.copy(error = response)) }
            return false
        }

        return true
    }

    fun handleAction(action: ChangeEmailAction) {
        when (action) {
            CloseClicked -> sendEvent(CloseScreen)
            // Replaces the code input with a fresh default, dropping any typed code, error and
            // focus.
            DialogDismissed -> updateState { copy(codeInput = CodeInputState()) }

            is EmailChanged -> {
                updateState { copy(newEmail = action.text) }
            }

            ContinueClicked -> {
                viewModelScope.launch {
                    val emailAvailable = checkEmailAvailability(
                        email = _state.value.newEmail,
                    )
                    if (emailAvailable) {
                        // A new CodeInputState also clears any error or code left from an earlier
                        // attempt.
                        updateState { copy(codeInput = CodeInputState(isFocused = true)) }
                    }
                }
            }

            is CodeChanged -> {
                updateState { copy(codeInput = codeInput.copy(code = action.text)) }
            }

            VerifyCodeClicked -> {
                val code = _state.value.codeInput.code

                // Codes shorter than 6 characters are ignored with no feedback; for example
                // "12345" does nothing, while "123456" proceeds.
                if (code.length >= 6) {
                    updateState { copy(isLoading = true) }
                    viewModelScope.launch {
                        val response = profileSettingsRepository.confirmEmailChange(
                            email = _state.value.newEmail,
                            code = code,
                        )
                        // Analytics is sent before the outcome is handled, for failures as well as
                        // successes.
                        trackVerificationStep(response !is ErrorResult)
                        if (response !is ErrorResult) {
                            appPreferencesRepository.saveEmail(_state.value.newEmail)
                            sendEvent(CloseScreen)
                        }
                        // On success the safe cast yields null, clearing any previous error; on
                        // failure the error is shown and loading ends either way.
                        updateState { copy(isLoading = false, codeInput = codeInput.copy(error = response as? ErrorResult)) }
                    }

                }
            }

            CodeInputFocused -> {
                updateState { copy(codeInput = codeInput.copy(isFocused = true)) }
            }
        }
    }
}
