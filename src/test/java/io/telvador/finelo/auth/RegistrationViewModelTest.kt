/*
 * Drives the registration ViewModel through field edits, password rules, email checks, code
 * verification and sign-in against the in-process backend. The fill helper sets every field in a
 * fixed order, and each test collects effects before acting so no event is missed. A fresh
 * instance shows the saved email only after a valid one was submitted. An outage on the sign-up
 * request surfaces as a server error event carrying the backend's message.
 */
package io.telvador.finelo.auth

import auth.RegistrationCodeChanged
import auth.RegistrationCooldownEvent
import auth.RegistrationConfirmPasswordChanged
import auth.RegistrationErrorEvent
import auth.RegistrationFieldAction
import auth.RegistrationLoginFailedEvent
import auth.RegistrationNextAction
import auth.RegistrationPasswordChanged
import auth.RegistrationPasswordVisibilityToggled
import auth.RegistrationServerErrorEvent
import auth.RegistrationSubmitAction
import auth.RegistrationSuccessEvent
import auth.RegistrationUsernameChanged
import auth.RegistrationVerifyCodeAction
import auth.RegistrationVerifyEvent
import io.telvador.finelo.AppTest
import io.telvador.finelo.auth.presentation.screen.registration.RegistrationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import result.ErrorType
import validation.EmailInvalid
import validation.UsernameAvailable
import validation.UsernameTaken

class RegistrationViewModelTest : AppTest() {
    /**
     * The password is set last and padded with spaces. The state asserts show it stored trimmed,
     * so " ABC12 " reads back as "ABC12".
     */
    private fun fill(vm: RegistrationViewModel, email: String, username: String, password: String) {
        vm.onAction(RegistrationFieldAction(email))
        vm.onAction(RegistrationUsernameChanged(username))
        vm.onAction(RegistrationConfirmPasswordChanged(password))
        vm.onAction(RegistrationPasswordChanged(" $password "))
    }

    @Test
    fun passwordRulesEmailAndVisibility() {
        val vm = viewModel<RegistrationViewModel>()
        fill(vm, "not-an-email", "bob", "ABC12")
        with(vm.state.value) {
            assertEquals("ABC12", password)
            // "ABC12" has five characters and no lowercase letter, so both rules fail, while its
            // digits satisfy the digit rule.
            assertTrue(isPasswordTooShort && isLowercaseMissing)
            assertFalse(isDigitMissing)
        }
        vm.onAction(RegistrationNextAction)
        assertTrue(vm.state.value.hasPasswordRuleErrors)
        vm.onAction(RegistrationSubmitAction)
        assertEquals(EmailInvalid, vm.state.value.emailValidation)
        // A new ViewModel reads an empty email, so the invalid address did not carry over.
        assertEquals("", viewModel<RegistrationViewModel>().state.value.email)
        vm.onAction(RegistrationPasswordVisibilityToggled)
        assertTrue(vm.state.value.isPasswordVisible)
        val events = collect(vm.effects)
        vm.onAction(RegistrationFieldAction("bob@example.com"))
        // A nonzero cooldown makes the next submit end in the single cooldown event.
        vm.updateState { copy(resendCooldown = 30) }
        vm.onAction(RegistrationSubmitAction)
        waitUntil { events.isNotEmpty() }
        assertEquals(RegistrationCooldownEvent, events.single())
        assertEquals("bob@example.com", viewModel<RegistrationViewModel>().state.value.email)
    }

    @Test
    fun verifiedCodeCreatesTheAccountSchedulesTheTrialAndSignsIn() {
        val vm = viewModel<RegistrationViewModel>()
        val events = collect(vm.effects)
        fill(vm, "bob@example.com", "bob", "secret1")
        vm.onAction(RegistrationNextAction)
        waitUntil { vm.state.value.usernameValidation == UsernameAvailable }
        // A five-digit code yields no effect, while the six-digit one yields the verify event and
        // then the success event.
        vm.onAction(RegistrationCodeChanged("12345"))
        vm.onAction(RegistrationVerifyCodeAction)
        assertTrue(events.isEmpty())
        vm.onAction(RegistrationCodeChanged("123456"))
        vm.onAction(RegistrationVerifyCodeAction)
        waitUntil { RegistrationSuccessEvent in events }
        assertEquals(listOf(RegistrationVerifyEvent, RegistrationSuccessEvent), events)
        // The backend account must carry a trial unlock time, and the app's stored user id must
        // match the account's id.
        assertNotNull(backend.account("bob@example.com")!!.trialUnlockAt)
        assertEquals(backend.account("bob@example.com")!!.id, container.userDataRepository.userId)

        val again = viewModel<RegistrationViewModel>()
        val againEvents = collect(again.effects)
        fill(again, "bob@example.com", "bob", "secret1")
        again.onAction(RegistrationNextAction)
        // The same username now comes back taken, and verifying again ends in a CONFLICT error as
        // the second event.
        waitUntil { again.state.value.usernameValidation == UsernameTaken }
        again.onAction(RegistrationCodeChanged("123456"))
        again.onAction(RegistrationVerifyCodeAction)
        waitUntil { againEvents.size == 2 }
        assertEquals(RegistrationErrorEvent(ErrorType.CONFLICT), againEvents[1])
    }

    @Test
    fun submitSignsARegisteredAccountInOnlyWithItsPassword() {
        signIn("hal@example.com", "hal", "halpass1")
        val oldToken = container.userDataRepository.token
        // Clearing the session leaves the account registered, so submit has to sign in with the
        // password alone.
        container.userDataRepository.clearSession()
        val vm = viewModel<RegistrationViewModel>()
        val events = collect(vm.effects)
        fill(vm, "hal@example.com", "hal", "wrongpass9")
        vm.onAction(RegistrationSubmitAction)
        waitUntil { events.isNotEmpty() }
        assertEquals(RegistrationLoginFailedEvent, events.single())
        assertNull(container.userDataRepository.token)
        fill(vm, "hal@example.com", "hal", "halpass1")
        vm.onAction(RegistrationSubmitAction)
        waitUntil { events.size == 2 }
        assertEquals(RegistrationSuccessEvent, events[1])
        assertNotNull(container.userDataRepository.token)
        // The new token differs from the one issued before sign-out, which shows a fresh sign-in.
        assertNotEquals(oldToken, container.userDataRepository.token)
    }

    @Test
    fun aSignUpServiceFailureEndsInTheServerErrorEvent() {
        val vm = viewModel<RegistrationViewModel>()
        val events = collect(vm.effects)
        fill(vm, "cy@example.com", "cy", "secret1")
        // The outage entry names the register request, which then fails, and its message reaches
        // the server error event.
        backend.outages.add("POST /auth/register")
        vm.onAction(RegistrationCodeChanged("123456"))
        vm.onAction(RegistrationVerifyCodeAction)
        waitUntil { events.size == 2 }
        assertEquals(RegistrationServerErrorEvent("service unavailable"), events[1])
    }
}
