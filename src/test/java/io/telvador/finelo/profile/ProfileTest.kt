/*
 * Covers the profile feature's view models: the profile home, the username and email forms, the
 * avatar editor, settings, payment history and PDF reports. Each test signs in, builds view models
 * from their routes or argument maps, sends actions, then waits for state, effects or backend
 * account records to reach expected values. Signing in a second account gives the backend an
 * existing user whose name and address are then taken.
 */
package io.telvador.finelo.profile

import avatar.CardBackground
import avatar.CardColor
import avatar.CardStyle
import avatar.CourseCard
import avatar.EditAvatarArgs
import profile.NavigateBack
import profile.OpenCourse
import profile.OpenLink
import profile.ProfileAction
import profile.ProfileNavigation
import profile.ShareEffect
import profile.ShowCard
import changeemail.CloseScreen
import changeemail.CodeChanged
import changeemail.ContinueClicked
import changeemail.EmailChanged
import changeemail.VerifyCodeClicked
import profile.ItemKind
import profile.CourseInfo
import editaccount.ChangeEmailClicked
import editaccount.DismissClicked
import editaccount.NavigateToChangeEmail
import editaccount.SaveClicked
import editaccount.UsernameChanged
import profile.ProfileItem
import io.telvador.finelo.AppTest
import io.telvador.finelo.app.AppContainer
import io.telvador.finelo.profile.presentation.navigation.ProfileRoute
import io.telvador.finelo.profile.presentation.screen.edit.EditEmailUsernameViewModel
import io.telvador.finelo.profile.presentation.screen.edit.email.ChangeEmailViewModel
import io.telvador.finelo.profile.presentation.screen.edit_avatar.EditAvatarViewModel
import io.telvador.finelo.profile.presentation.screen.home.ProfileViewModel
import io.telvador.finelo.profile.presentation.screen.payment_history.PaymentHistoryViewModel
import io.telvador.finelo.profile.presentation.screen.pdf_reports.PDFReportsViewModel
import io.telvador.finelo.profile.presentation.screen.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import profileargs.ChangeEmailArgs
import validation.EmailInvalid

class ProfileTest : AppTest() {
    @Test
    fun profileLoadsAndItsActionsDoWhatTheyName() {
        signIn()
        val vm = viewModel<ProfileViewModel>()
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.profile != null && vm.state.value.achievements.size == 3 }
        assertEquals("en", vm.state.value.userTag)
        val achievement = vm.state.value.achievements.first()
        vm.onAction(ProfileAction.Share(achievement))
        vm.onAction(ProfileAction.Select(achievement))
        vm.onAction(ProfileAction.Settings)
        vm.onAction(ProfileAction.Item(ProfileItem(ItemKind.Course, "budget", "budget", "Budgeting", "Plan")))
        vm.onAction(ProfileAction.Item(ProfileItem(ItemKind.Link, "help", "https://help.example", "Help", "")))
        vm.onAction(ProfileAction.Refresh)
        vm.onAction(ProfileAction.Back)
        vm.onAction(ProfileAction.Edit)
        val course = CourseInfo(false, "budget", "cert-budget", "Budgeting basics", "")
        vm.onAction(ProfileAction.Save(course))
        // Nine actions are sent but six effects are expected, and the wait also needs lessons,
        // pathway and two certificates loaded before the list is compared.
        waitUntil { effects.size == 6 && vm.state.value.lessons.size == 3 && !vm.state.value.isPathwaysLoading && vm.state.value.certificates.size == 2 }
        // A course item becomes OpenCourse with false followed by the item's four strings in the
        // same order; a link item becomes OpenLink with its URL and title; sharing passes the
        // achievement's own share data.
        assertEquals(
            listOf(
                ShareEffect(achievement.shareData), ShowCard(CourseCard(CardColor.White, CardBackground.Plain, CardStyle.StyleOne)),
                OpenCourse(CourseInfo(false, "budget", "budget", "Budgeting", "Plan")), OpenLink("https://help.example", "Help"),
                ProfileNavigation, NavigateBack,
            ),
            effects,
        )
        // Select must also leave the achievement as the selected one.
        assertEquals(achievement, vm.state.value.selectedAchievement)
        // Saving the course stores its second field, "cert-budget", among the account's saved
        // certificates.
        waitUntil { "cert-budget" in backend.account("ann@example.com")!!.savedCertificates }
    }

    @Test
    fun usernameFormSavesAnAvailableNameAndOpensTheEmailChange() {
        // Bob signs in first so the name "bob" is already taken when Ann tries it.
        signIn("bob@example.com", "bob")
        signIn()
        val vm = viewModel<EditEmailUsernameViewModel>()
        val events = collect(vm.effects)
        waitUntil { vm.state.value.staticUsername == "ann" && vm.state.value.usernameValidation != null }
        assertEquals("ann@example.com", vm.state.value.email)
        vm.handleAction(UsernameChanged("annie"))
        vm.handleAction(SaveClicked)
        waitUntil { vm.state.value.staticUsername == "annie" && !vm.state.value.isLoading }
        assertEquals("annie", backend.account("ann@example.com")!!.username)
        vm.handleAction(UsernameChanged("bob"))
        vm.handleAction(SaveClicked)
        // The taken name "bob" must not reach the stored preferences, which keep "annie".
        waitUntil { !vm.state.value.isLoading }
        assertEquals("annie", container.appPreferencesRepository.getUsername())
        vm.handleAction(DismissClicked)
        // Dismissing restores the form's username to the saved "annie", dropping the unsaved
        // "bob".
        assertEquals("annie", vm.state.value.username)
        vm.handleAction(ChangeEmailClicked)
        waitUntil { events.size == 2 }
        // Two effects are expected; only the second, from ChangeEmailClicked, is checked, and it
        // carries the current address.
        assertEquals(NavigateToChangeEmail(ChangeEmailArgs("ann@example.com")), events[1])
    }

    @Test
    fun emailChangeIsConfirmedWithTheMailedCode() {
        signIn()
        signIn("bob@example.com", "bob")
        // The route's address is the initial new email; typeMap lets the route carry
        // ChangeEmailArgs.
        val vm = viewModel<ChangeEmailViewModel>(ProfileRoute.ChangeEmail(ChangeEmailArgs("bob@example.com")), ProfileRoute.ChangeEmail.typeMap)
        val events = collect(vm.effects)
        assertEquals("bob@example.com", vm.state.value.newEmail)
        vm.handleAction(EmailChanged("nope"))
        vm.handleAction(ContinueClicked)
        waitUntil { vm.state.value.emailValidation == EmailInvalid }
        vm.handleAction(EmailChanged("ann@example.com"))
        vm.handleAction(ContinueClicked)
        waitUntil { vm.state.value.codeInput.error != null }
        vm.handleAction(EmailChanged("robert@example.com"))
        vm.handleAction(ContinueClicked)
        waitUntil { vm.state.value.codeInput.isFocused }
        // A wrong code must leave an error on the code input; the code really sent is then read
        // from the backend's mails for the new address.
        vm.handleAction(CodeChanged("000000"))
        vm.handleAction(VerifyCodeClicked)
        waitUntil { !vm.state.value.isLoading && vm.state.value.codeInput.error != null }
        vm.handleAction(CodeChanged(backend.mails.getValue("robert@example.com")))
        vm.handleAction(VerifyCodeClicked)
        // Success shows as a backend account under the new address and a matching stored email,
        // with the code error cleared.
        waitUntil { !vm.state.value.isLoading && backend.account("robert@example.com") != null }
        assertEquals("robert@example.com", container.appPreferencesRepository.getEmail())
        assertNull(vm.state.value.codeInput.error)
        waitUntil { events.isNotEmpty() }
        // Exactly one effect, CloseScreen, is emitted over the whole flow, so the failed attempts
        // emit none.
        assertEquals(CloseScreen, events.single())
    }

    @Test
    fun avatarSettingsPaymentsAndReports() {
        signIn()
        // The avatar editor takes its character type straight from the route arguments, read with
        // no wait.
        val avatar = viewModel<EditAvatarViewModel>(ProfileRoute.EditAvatar(EditAvatarArgs(listOf("a.png"), "fox")), ProfileRoute.EditAvatar.typeMap)
        assertEquals("fox", avatar.state.value.characterType)
        // This 9.99 purchase supplies the subscriptions settings waits for and the single payment
        // later shown as "9.99 USD".
        backend.recordPurchase("ann@example.com", 9.99, 30)
        val settings = viewModel<SettingsViewModel>()
        waitUntil { settings.state.value.profile != null && settings.state.value.subscriptions.isNotEmpty() }
        assertNotNull(settings.state.value.authToken)
        settings.updateName("Ann")
        waitUntil { settings.state.value.profile!!.firstName == "Ann" }

        val payments = viewModel<PaymentHistoryViewModel>()
        // Checked right after construction, so loading must already be true before payments
        // arrive.
        assertTrue(payments.state.value.isLoading)
        waitUntil { payments.state.value.payments.isNotEmpty() }
        assertEquals("9.99 USD", payments.state.value.payments.single().price)
        val file = run { payments.downloadPdfReport("report-1", "report.pdf", "pdf", "en_US", "USD", "en") }
        // The downloaded file must begin with the PDF header "%PDF" and contain the payment line.
        assertTrue(file.readText().startsWith("%PDF") && "Payment pay-1: 9.99 USD" in file.readText())
        // The reports view model gets its subscription id through a map keyed by
        // AppContainer.SUBSCRIPTION_ID.
        val reports = viewModel<PDFReportsViewModel>(mapOf(AppContainer.SUBSCRIPTION_ID to 1L))
        waitUntil { reports.state.value.reports != null }
        assertEquals("report-1", reports.state.value.reports!!.single().id)
    }
}
