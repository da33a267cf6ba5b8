/*
 * Drives a multi-step sign-up screen. onAction turns each RegistrationAction into a state update,
 * an event, or a coroutine in viewModelScope. The helpers read email, username, password and
 * confirmPassword from state.value, so they depend on earlier actions having filled those fields.
 * A successful registration schedules a trial subscription with the returned value and then logs
 * in. Failures reach the UI as events: returned errors through the result branches, and thrown
 * exceptions during code verification through handleError.
 */
package io.telvador.finelo.auth.presentation.screen.registration

import auth.RegistrationStateUpdate
import auth.LoginUpdateEmailAction
import auth.RegistrationUpdateAction
import appdata.PreferenceKeys
import preferences.AppPreferencesRepository
import auth.RegistrationAction
import auth.RegistrationBackAction
import auth.RegistrationCheckUsernameAction
import auth.RegistrationCodeChanged
import auth.RegistrationConfirmPasswordChanged
import auth.RegistrationConfirmVisibilityToggled
import auth.RegistrationCooldownEvent
import auth.RegistrationErrorEvent
import auth.RegistrationFieldAction
import auth.RegistrationLoginFailedEvent
import auth.RegistrationNavigateBackEvent
import auth.RegistrationNextAction
import auth.RegistrationPasswordChanged
import auth.RegistrationPasswordFocusLost
import auth.RegistrationPasswordInputChange
import auth.RegistrationPasswordRulesChange
import auth.RegistrationPasswordVisibilityToggled
import auth.RegistrationSendCodeAction
import auth.RegistrationServerErrorEvent
import auth.RegistrationStartAction
import auth.RegistrationStateChange
import auth.RegistrationSubmitAction
import auth.RegistrationSuccessEvent
import auth.RegistrationUiState
import auth.RegistrationUsernameAvailabilityChange
import auth.RegistrationUsernameChanged
import auth.RegistrationVerifyCodeAction
import auth.RegistrationVerifyEvent
import auth.RegistrationRepository
import analytics.AuthAnalyticsManager
import result.ResultError
import result.ResultSuccess
import base.BaseViewModel
import validation.EmailValidator
import validation.PasswordValidator
import androidx.lifecycle.viewModelScope
import analyticsutil.logEvent
import com.amazonaws.AmazonServiceException
import kotlinx.coroutines.launch
import auth.LoginUseCase
import usernamevalidation.UsernameValidator
import result.ErrorType
import validation.EmailValid
import validation.PasswordRuleDigit
import validation.PasswordRuleEmpty
import validation.PasswordRuleLowercase
import validation.PasswordRuleMismatch
import validation.UsernameAvailable

/**
 * registrationRepository and subscriptionManager share the type RegistrationRepository; only
 * subscriptionManager is used to schedule the trial.
 */
internal class RegistrationViewModel(
    private val appPreferencesRepository: AppPreferencesRepository,
    private val registrationRepository: RegistrationRepository,
    private val emailValidator: EmailValidator,
    private val usernameValidator: UsernameValidator,
    private val passwordValidator: PasswordValidator,
    private val subscriptionManager: RegistrationRepository,
    private val login: LoginUseCase,
    private val authAnalyticsManager: AuthAnalyticsManager,
) : BaseViewModel<RegistrationUiState>(RegistrationUiState()) {

    /** A registration left unfinished resumes with the email it saved. */
    init {
        // This runs during construction, before any action is handled, so later steps that read
        // state.value.email see the restored value.
        updateState(RegistrationUpdateAction(appPreferencesRepository.getPreference(PreferenceKeys.REGISTRATION_EMAIL, ""), 3))
    }

    /**
     * onAction does not suspend; all async work is launched in viewModelScope, so repeated taps
     * can start overlapping coroutines.
     */
    fun onAction(action: RegistrationAction) {
        when (action) {
            is RegistrationFieldAction -> updateState(RegistrationUpdateAction(action.value, 3))
            is RegistrationConfirmPasswordChanged -> updateState(RegistrationUpdateAction(action.value, 4))
            RegistrationConfirmVisibilityToggled -> updateState(RegistrationStateChange.ConfirmVisibilityToggled)
            RegistrationPasswordVisibilityToggled -> updateState(RegistrationStateChange.PasswordVisibilityToggled)

            is RegistrationPasswordChanged -> {
                // The value is trimmed before the rules are checked. For example, " abc1 " is
                // checked as "abc1", which has length 4 and fails the length rule.
                val value = action.value.trim()
                // The mismatch rule is also computed against the current confirmPassword, but only
                // the empty, lowercase and digit results are passed on here.
                val rules = passwordRules(value)
                val rEmpty = PasswordRuleEmpty in rules
                val rLowercase = PasswordRuleLowercase in rules
                val rDigit = PasswordRuleDigit in rules

                updateState(RegistrationPasswordInputChange(value, this, rEmpty, rLowercase, rDigit))
            }

            is RegistrationUsernameChanged -> {
                updateState(RegistrationUpdateAction(action.value, 2))
            }

            is RegistrationPasswordFocusLost -> {
                updateState(RegistrationStateUpdate(7, this))
            }

            RegistrationStartAction -> {
                viewModelScope.launch { trackCreateAccountStep(0) }
            }

            RegistrationNextAction -> {
                // validatePassword returns true when a rule fails, so this return stops the step
                // on any password error. The boolean from checkUsername is discarded; only its
                // state update matters.
                if (validatePassword()) return
                viewModelScope.launch {
                    trackCreateAccountStep(1)
                    checkUsername()
                }
            }

            RegistrationSubmitAction -> {
                // checkEmail both validates the email and, when it is valid, stores it for a later
                // resume.
                if (checkEmail()) {
                    viewModelScope.launch { trackCreateAccountStep(1) }

                    // The cooldown check comes after tracking starts, so a submit blocked by the
                    // cooldown still logs step 1.
                    if (state.value.resendCooldown > 0) {
                        emitEvent(RegistrationCooldownEvent)
                        return
                    }

                    // RegistrationSuccessEvent is emitted only after login succeeds; a failed
                    // login emits RegistrationLoginFailedEvent instead.
                    viewModelScope.launch { loginAndThen { emitEvent(RegistrationSuccessEvent) } }
                }
            }

            RegistrationSendCodeAction -> {
                val hasEmail = state.value.email.isNotEmpty()
                val noCooldown = state.value.resendCooldown <= 0

                // A code is sent only with a non-empty email and a cooldown of zero or less. The
                // callback is empty, so only a failed login produces an event.
                if (hasEmail && noCooldown) {
                    viewModelScope.launch { trackCreateAccountStep(1) }
                    viewModelScope.launch { loginAndThen { } }
                }
            }

            RegistrationVerifyCodeAction -> {
                // Only exactly six characters proceed; any other length is ignored silently.
                val isComplete = state.value.verificationCode.length == 6

                if (isComplete) {
                    updateState(RegistrationStateChange.CodeComplete)
                    emitEvent(RegistrationVerifyEvent)
                    // The try/catch covers submitRegistration, completeRegistration and the login
                    // inside it. Errors returned as ResultError values are handled in those
                    // branches and never reach the catch.
                    viewModelScope.launch { try { submitRegistration() } catch (e: Exception) { handleError(e) } }
                }
            }

            RegistrationBackAction -> {
                emitEvent(RegistrationNavigateBackEvent)
            }

            is RegistrationCodeChanged -> {
                updateState(RegistrationStateUpdate(6, action))
            }

            RegistrationCheckUsernameAction -> {
                if (validatePassword()) return
                viewModelScope.launch { checkUsername() }
            }
        }
    }

    /**
     * For example, trackCreateAccountStep(1) logs "create_account_view" with params {"step": 1}.
     */
    private suspend fun trackCreateAccountStep(step: Int) {
        val params: MutableMap<String, Any> = mutableMapOf()

        params.put("step", step)

        authAnalyticsManager.analytics.logEvent("create_account_view", params)
    }

    private suspend fun submitRegistration() {
        val email = state.value.email
        val username = state.value.username
        val password = state.value.password

        // The password sent here is the trimmed value stored by RegistrationPasswordChanged.
        val result = registrationRepository.register(email, username, password)

        when (result) {
            is ResultError -> {
                authAnalyticsManager.trackStep(2, false)
                emitEvent(RegistrationErrorEvent(result.error))
            }
            is ResultSuccess -> completeRegistration(result.data.toLong())
        }
    }

    /**
     * Steps run in order: record step 2 as successful, schedule the trial, then log in. A failed
     * login emits nothing here.
     */
    private suspend fun completeRegistration(unlockAt: Long) {
        authAnalyticsManager.trackStep(2, true)
        startTrialSubscription(unlockAt)

        val email = state.value.email
        val password = state.value.password

        when (val result = login(email, password)) {
            is ResultError -> Unit
            is ResultSuccess -> emitEvent(RegistrationSuccessEvent)
        }
    }

    private suspend fun startTrialSubscription(unlockAt: Long) {
        subscriptionManager.scheduleTrialSubscription(unlockAt, true)
    }

    private suspend fun loginAndThen(onSuccess: () -> Unit) {
        val email = state.value.email
        val password = state.value.password

        // The email and password are read when the coroutine runs, not when the action was
        // dispatched.
        when (val result = login(email, password)) {
            is ResultError -> emitEvent(RegistrationLoginFailedEvent)
            is ResultSuccess -> onSuccess()
        }
    }

    /**
     * A null service error message becomes an empty string. Any other exception maps to
     * ErrorType.UNKNOWN.
     */
    private fun handleError(exception: Exception) {
        when (exception) {
            is AmazonServiceException -> {
                emitEvent(RegistrationServerErrorEvent(exception.errorMessage ?: ""))
            }
            else -> emitEvent(RegistrationErrorEvent(ErrorType.UNKNOWN))
        }
    }

    /**
     * Returns true only when the validator yields EmailValid, and only then writes the preference
     * that init reads back.
     */
    private fun checkEmail(): Boolean {
        val email = state.value.email
        val result = emailValidator.validate(email)

        updateState(LoginUpdateEmailAction(result, 1))
        if (result == EmailValid) appPreferencesRepository.setPreference(PreferenceKeys.REGISTRATION_EMAIL, email)

        return result == EmailValid
    }

    /**
     * Returns true when any rule fails, the reverse of checkEmail's convention. For example,
     * "abcdef" with a matching confirmation passes the length and lowercase rules but has no
     * digit, so rDigit and hasRuleErrors are true and the method returns true.
     */
    private fun validatePassword(): Boolean {
        val password = state.value.password
        val rules = passwordRules(password)
        val rEmpty = PasswordRuleEmpty in rules
        val rLowercase = PasswordRuleLowercase in rules
        val rDigit = PasswordRuleDigit in rules
        val unmatching = PasswordRuleMismatch in rules
        val hasRuleErrors = rEmpty || rLowercase || rDigit
        val hasErrors = hasRuleErrors || unmatching

        updateState(RegistrationPasswordRulesChange(
            this,
            rEmpty,
            rLowercase,
            rDigit,
            hasRuleErrors,
            unmatching
        ))

        return hasErrors
    }

    /**
     * Returns true only for UsernameAvailable. The callers in onAction ignore this value and rely
     * on the state update instead.
     */
    private suspend fun checkUsername(): Boolean {
        val username = state.value.username
        val result = usernameValidator.validate(username)

        updateState(RegistrationUsernameAvailabilityChange(result, 0))

        return result == UsernameAvailable
    }

    /**
     * Each rule is checked independently, so one password can fail several. For example, "AB" with
     * an empty confirmation fails all four: length 2 is under 6, there is no lowercase letter, no
     * digit, and it does not match. Callers only test membership in the returned list.
     */
    private fun passwordRules(
        password: String,
    ): List<Any> {
        val confirmPassword = state.value.confirmPassword
        return buildList {
            when {
                password.length < 6 -> add(PasswordRuleEmpty)
            }
            when {
                password.none { it.isLowerCase() } -> add(PasswordRuleLowercase)
            }
            when {
                password.none { it.isDigit() } -> add(PasswordRuleDigit)
            }
            when {
                password != confirmPassword -> add(PasswordRuleMismatch)
            }
        }
    }
}
