/*
 * Checks that login succeeds only once a session exists. Before signIn the effect is
 * LoginSuccessEvent(false). After it the effect is true, is_logged_in is saved, and the backend
 * gets a sign_in_view event per attempt.
 */
package io.telvador.finelo.auth

import auth.LoginSuccessEvent
import io.telvador.finelo.AppTest
import io.telvador.finelo.auth.presentation.screen.login.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginViewModelTest : AppTest() {
    @Test
    fun signInChecksTheSavedSessionWithTheBackend() {
        val signedOut = viewModel<LoginViewModel>()
        val signedOutEvents = collect(signedOut.effects)
        run { signedOut.performLogin() }
        waitUntil { signedOutEvents.isNotEmpty() }
        assertEquals(LoginSuccessEvent(false), signedOutEvents.single())

        signIn()
        val login = viewModel<LoginViewModel>()
        val events = collect(login.effects)
        run { login.performLogin() }
        waitUntil { events.isNotEmpty() }
        assertEquals(LoginSuccessEvent(true), events.single())
        assertEquals(true, container.appPreferencesRepository.getPreference("is_logged_in", false))
        // The event name is compared as JSON text, hence the quotes inside the string.
        waitUntil { backend.events.count { it["name"].toString() == "\"sign_in_view\"" } == 2 }
    }
}
