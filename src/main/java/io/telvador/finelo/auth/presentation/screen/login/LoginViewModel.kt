/*
 * Runs the login screen's logic. On creation it logs a sign-in view event. performLogin records an
 * attempt, checks the stored session, saves the outcome as the login state and emits it as a
 * LoginSuccessEvent.
 */
package io.telvador.finelo.auth.presentation.screen.login

import auth.LoginSuccessEvent
import auth.LoginUiState
import preferences.AppPreferencesRepository
import appdata.UserDataRepository
import analytics.AuthAnalyticsManager
import result.ResultError
import result.ResultSuccess
import base.BaseViewModel
import auth.AuthRepository
import validation.EmailValidator
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsRepository
import kotlinx.coroutines.launch
import auth.LoginUseCase
import auth.UserResult

internal class LoginViewModel(
    private val authRepository: AuthRepository,
    private val userDataRepository: UserDataRepository,
    private val preferencesRepository: AppPreferencesRepository,
    private val emailValidator: EmailValidator,
    private val login: LoginUseCase,
    private val authAnalyticsManager: AuthAnalyticsManager,
    private val analyticsRepository: AnalyticsRepository,
) : BaseViewModel<LoginUiState>(LoginUiState()) {

    init {
        // The event is logged in viewModelScope, so it is cancelled along with the view model.
        viewModelScope.launch {
            analyticsRepository.logEvent("sign_in_view")
        }
    }

    suspend fun performLogin() {
        val email = state.value.email

        authAnalyticsManager.trackLoginAttempt(true, email)

        // The outcome is saved before the event is emitted, so anything reacting to the event can
        // read the stored login state.
        val success = validateSession()

        preferencesRepository.saveLoginState(success)

        emitEvent(LoginSuccessEvent(success))
    }

    private suspend fun validateSession(): Boolean {
        val milliseconds = userDataRepository.sessionExpiryMillis
        // A zero or negative expiry returns false without calling the auth repository.
        if (milliseconds <= 0L) { return false }

        val request = authRepository.fetchUser(milliseconds)
        if (request is ResultError) return false
        // Any result that is not a ResultError is treated as a ResultSuccess, and the user field
        // of its UserResult becomes the session result.
        return (request as ResultSuccess<UserResult>).data.user
    }
}
