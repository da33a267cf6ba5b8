/*
 * Tests the quiz funnel, the paywall purchase path and the upsell and expired-subscription
 * screens. Purchases are simulated by building Play Billing Purchase objects and handing them to
 * the container's purchase result provider with an OK result, as a billing update would. A
 * purchase counts only once the backend has recorded its token through recordPlayPurchase; before
 * that the paywall posts it but stays open and loading.
 */
package io.telvador.finelo.quiz

import androidx.activity.ComponentActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import expired.SubscriptionExpiredAction
import io.telvador.finelo.AppTest
import io.telvador.finelo.R
import io.telvador.finelo.quiz.presentation.screen.paywall.PaywallViewModel
import io.telvador.finelo.quiz.presentation.viewmodel.QuizViewModel
import io.telvador.finelo.subscription.presentation.UpsellViewModel
import io.telvador.finelo.subscription.presentation.screen.expired.SubscriptionExpiredViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import paywallstate.ClosePaywall
import quizcontract.BackClicked
import quizcontract.CloseQuiz
import quizcontract.ContinueClicked
import quizcontract.FinishClicked
import quizcontract.ItemSelected
import quizcontract.LevelStageCompleted
import quizcontract.LoginClicked
import quizcontract.OpenLogin
import quizcontract.OpenSelectedPage
import quizcontract.PageSelected
import quizcontract.RetryClicked
import quizcontract.ShowAnalysis
import quizcontract.ShowFinish
import quizcontract.ShowNextScreen
import quizcontract.ShowResult
import quizmodel.InitialStage
import quizmodel.ManualLevelStage
import quizmodel.MultipleChoiceKind
import quizmodel.NextExerciseStage
import quizmodel.QuizQuestion
import subscription.UpsellAction
import subscription.UpsellNavigation

class QuizAndPaywallTest : AppTest() {
    /**
     * Builds a Purchase from its JSON form with the given product, using the token both as
     * purchase token and inside the order id.
     */
    private fun purchase(product: String, token: String) = Purchase(
        """{"orderId":"GPA.$token","packageName":"io.telvador.finelo","productId":"$product","purchaseTime":1,"purchaseState":0,"purchaseToken":"$token"}""",
        "signature",
    )

    /**
     * Delivers the purchases as a successful billing update to whatever listener the provider
     * holds.
     */
    private fun complete(vararg purchases: Purchase) = container.purchaseResultProvider.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), purchases.toList(),
    )

    @Test
    fun quizActionsMoveThroughTheFunnel() {
        val vm = viewModel<QuizViewModel>()
        val effects = collect(vm.effects)
        val resources = RuntimeEnvironment.getApplication().resources
        // The first page's title is a string resource, resolved through the Robolectric
        // application.
        assertEquals("Find your level", resources.getString(vm.state.value.firstPage.title))
        val question = QuizQuestion(5, MultipleChoiceKind)
        vm.handleAction(PageSelected(3))
        vm.handleAction(ItemSelected("saving"))
        vm.handleAction(ContinueClicked(question))
        // Continue appends the answered question and Back removes it, both synchronously.
        assertEquals(listOf(question), vm.state.value.answers)
        vm.handleAction(BackClicked(question))
        assertTrue(vm.state.value.answers.isEmpty())
        vm.handleAction(ContinueClicked(QuizQuestion(16, MultipleChoiceKind)))
        vm.handleAction(ContinueClicked(QuizQuestion(20, MultipleChoiceKind)))
        vm.handleAction(BackClicked(QuizQuestion(17, MultipleChoiceKind)))
        vm.handleAction(LevelStageCompleted(InitialStage))
        vm.handleAction(LevelStageCompleted(ManualLevelStage))
        vm.handleAction(FinishClicked)
        vm.handleAction(RetryClicked)
        vm.handleAction(LoginClicked)
        // Twelve actions yield eight effects, so not every action emits one; the assertion below
        // fixes their order.
        waitUntil { effects.size == 8 }
        assertEquals(listOf(OpenSelectedPage, ShowNextScreen, ShowResult, ShowAnalysis, CloseQuiz, ShowFinish, ShowNextScreen, OpenLogin), effects)
        // By the end progress must be full, with one page left for the next exercise stage.
        assertEquals(1f, vm.state.value.progress)
        assertEquals(listOf(NextExerciseStage), vm.state.value.pages.map { it.stage })
        assertEquals(R.string.continue_to_the_next_exercise_title, vm.state.value.pages.single().title)
        waitUntil { backend.events.any { "quiz_analysis_started" in it.toString() } }
    }

    @Test
    fun paywallStaysOpenUnpaidAndClosesOnAVerifiedPurchase() {
        signIn()
        val vm = viewModel<PaywallViewModel>()
        val effects = collect(vm.effects)
        assertEquals("$ 1.42", vm.state.value.weeklyPrice)
        // Creating the paywall must register it as the provider's purchase listener.
        assertSame(vm, container.purchaseResultProvider.listener)
        vm.onOfferSelected(1)
        waitUntil { vm.state.value.selectedOfferId == 1 }
        vm.onContinueClicked()
        // The token "forged" is unknown to the backend, so the purchase is posted but no effect
        // follows and loading stays on.
        complete(purchase("finelo_monthly", "forged"))
        waitUntil { "POST /subscription/purchase" in backend.calls }
        assertTrue(effects.isEmpty())
        assertTrue(vm.state.value.isLoading)

        backend.recordPlayPurchase("tok-1", "finelo_monthly")
        complete(purchase("finelo_monthly", "tok-1"))
        // Once the token is recorded, the same flow must close the paywall and log four events
        // whose text contains "af_".
        waitUntil { effects.isNotEmpty() && backend.events.count { "af_" in it.toString() } == 4 }
        assertEquals(ClosePaywall, effects.single())
        assertTrue(run { container.subscriptionRepository.loadSubscription() }.active)
        vm.onDismiss()
        vm.detachPurchaseListener()
        // Detaching must clear the provider's listener.
        assertNull(container.purchaseResultProvider.listener)
    }

    @Test
    fun upsellAndExpiredSubscription() {
        signIn()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
        val expired = viewModel<SubscriptionExpiredViewModel>()
        val expiredEvents = collect(expired.effects)
        waitUntil { expiredEvents.isNotEmpty() }
        // Before any purchase, the expired screen's first effect must be ShowError.
        assertEquals(SubscriptionExpiredAction.ShowError, expiredEvents[0])
        expired.onPurchaseCancelled()
        expired.detach()

        val upsell = viewModel<UpsellViewModel>()
        val navigation = collect(upsell.effects)
        upsell.onAction(UpsellAction.Purchase(activity, "finelo_weekly"))
        backend.recordPlayPurchase("tok-1", "finelo_weekly")
        complete(purchase("finelo_weekly", "tok-1"))
        waitUntil { backend.events.any { "upsell_purchase" in it.toString() } }
        // The one-time product is bought before its token exists, and the test only waits for
        // loading to end.
        upsell.onAction(UpsellAction.Purchase(activity, "finelo_1999_onetime"))
        waitUntil { !upsell.state.value.isLoading }
        upsell.onAction(UpsellAction.Later)
        upsell.onAction(UpsellAction.Close())
        backend.recordPlayPurchase("tok-2", "finelo_1999_onetime")
        complete(purchase("finelo_1999_onetime", "tok-2"))
        waitUntil { upsell.state.value.hasAccess }
        // Later and Close each emit their navigation effect in that order, and the purchases add
        // none to this list.
        assertEquals(listOf(UpsellNavigation.Later, UpsellNavigation.Close), navigation)
        assertTrue(backend.account("ann@example.com")!!.oneTimePurchased)
        // The expired view model built earlier must also have emitted Continue by now.
        assertTrue(expiredEvents.contains(SubscriptionExpiredAction.Continue))
        assertFalse(upsell.state.value.isLoading)
        // A fresh expired view model, built after the purchases, must emit only Dismiss.
        val active = collect(viewModel<SubscriptionExpiredViewModel>().effects)
        waitUntil { active.isNotEmpty() }
        assertEquals(SubscriptionExpiredAction.Dismiss, active.single())
    }
}
