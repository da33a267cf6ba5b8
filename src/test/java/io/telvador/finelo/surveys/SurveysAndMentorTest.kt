/*
 * Checks the course-finish survey, the satisfaction survey, the mentor chat and a few other
 * screens against the signed-in account. Each test sends actions, waits for the asynchronous state
 * or for what the backend recorded, and asserts on effects and on the stored surveys and chat
 * messages. The last test only builds two view models and round-trips two routes through
 * AppContainer.savedStateHandle and toRoute.
 */
package io.telvador.finelo.surveys

import android.os.Looper
import androidx.navigation.toRoute
import coursefinish.CourseFinishSurveyAction
import csat.CsatAction
import input.InputValidationResult
import io.telvador.finelo.AppTest
import io.telvador.finelo.R
import io.telvador.finelo.app.AppContainer
import io.telvador.finelo.core.presentation.screen.app_review.AppReviewScreenViewModel
import io.telvador.finelo.core.presentation.screen.web.WebViewRoute
import io.telvador.finelo.mentor.presentation.screen.mentor_chat.MentorAction
import io.telvador.finelo.mentor.presentation.screen.mentor_chat.MentorViewModel
import io.telvador.finelo.profile.presentation.navigation.ProfileRoute
import io.telvador.finelo.surveys.presentation.screen.course_finish.CourseFinishSurveyViewModel
import io.telvador.finelo.surveys.presentation.screen.csat.CsatViewModel
import io.telvador.finelo.surveys.presentation.screen.in_app_survey.InAppSurveyViewModel
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import survey.CloseSurvey
import survey.UiText

class SurveysAndMentorTest : AppTest() {
    @Test
    fun courseFinishSurveyValidatesSubmitsAndSkips() {
        signIn()
        val vm = viewModel<CourseFinishSurveyViewModel>()
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.profile != null }
        vm.onAction(CourseFinishSurveyAction.TextChanged("Very useful course"))
        // The two-letter text is rejected: the earlier text stays and no validation result is set.
        vm.onAction(CourseFinishSurveyAction.TextChanged("ab"))
        assertEquals("Very useful course", vm.state.value.text)
        assertNull(vm.state.value.inputResult)
        vm.onAction(CourseFinishSurveyAction.TextChanged("Very useful course"))
        // Sending the same valid text again is what sets the Valid result.
        assertEquals(InputValidationResult.Valid, vm.state.value.inputResult)
        // The argument is the course id, which the stored survey must carry.
        vm.onAction(CourseFinishSurveyAction.Submit("budget"))
        waitUntil { effects.isNotEmpty() }
        vm.onAction(CourseFinishSurveyAction.Skip)
        // Skip must also close the survey and log course_finish_survey_skipped.
        waitUntil { effects.size == 2 && backend.events.any { "course_finish_survey_skipped" in it.toString() } }
        assertEquals(listOf(CloseSurvey, CloseSurvey), effects)
        // The stored value is a JSON string primitive whose toString keeps its quotes, so trim
        // removes them before the comparison.
        assertEquals("budget", backend.account("ann@example.com")!!.surveys.single()["courseId"].toString().trim('"'))
    }

    @Test
    fun satisfactionSurveyRatesTogglesAndSubmits() {
        signIn()
        val vm = viewModel<CsatViewModel>()
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.options.size == 2 }
        // The options are keyed by mood, negative and positive, each with its own list.
        val negative = vm.state.value.options.getValue("negative")
        vm.onAction(CsatAction.Rate(2))
        assertEquals(UiText(R.string.feedback_not_satisfied, "Not Satisfied"), vm.state.value.ratingText)
        vm.onAction(CsatAction.ToggleOption(negative[0]))
        vm.onAction(CsatAction.ToggleOption(negative[1]))
        vm.onAction(CsatAction.ToggleOption(negative[1]))
        vm.onAction(CsatAction.Rate(3))
        // Toggling option 1 twice leaves only option 0 selected. The rating 3 keeps that
        // selection.
        assertEquals(listOf(negative[0]), vm.state.value.selectedOptions)
        vm.onAction(CsatAction.Rate(4))
        // The rating 4 switches to the positive options and drops the negative selection.
        assertTrue(vm.state.value.selectedOptions.isEmpty())
        vm.onAction(CsatAction.ToggleOption(vm.state.value.options.getValue("positive")[1]))
        vm.onAction(CsatAction.Feedback("Clear and short"))
        vm.onAction(CsatAction.Submit)
        waitUntil { effects.isNotEmpty() && backend.account("ann@example.com")!!.surveys.isNotEmpty() }
        assertEquals(CloseSurvey, effects.single())
        // The positive option at index 1 is stored in the survey by its label.
        assertTrue("Informative" in backend.account("ann@example.com")!!.surveys.single().toString())
        // A fresh view model must restore the rating 4 from the survey stored on the backend.
        assertEquals(4, viewModel<CsatViewModel>().let { again -> waitUntil { again.state.value.rating == 4 }; again.state.value.rating })
    }

    @Test
    fun mentorChatTemplatesAndTabs() {
        signIn()
        val vm = viewModel<MentorViewModel>()
        waitUntil { backend.events.any { "mentor_view" in it.toString() } && "GET /mentor/chat" in backend.calls }
        // The titles include an empty one, which rotateTabs later keeps.
        assertEquals(listOf("Global", "Teens", "Burabay", "", "Review", "Streaks"), vm.tabTitles)
        vm.selectTemplate("template")
        // This text only fills the input; it is not sent.
        assertEquals("template", vm.state.value.input)
        vm.selectTemplate("How do I budget for groceries?")
        // The question is sent and its reply comes back, so the chat holds two messages.
        waitUntil { vm.state.value.messages.size == 2 }
        assertTrue("groceries" in vm.state.value.messages[1].text)
        vm.reduce(MentorAction.UpdateInput("How do I start saving?"))
        vm.submitInput(isInterested = true)
        // The input is cleared at once, before the reply arrives.
        assertEquals("", vm.state.value.input)
        waitUntil { !vm.state.value.isSending && vm.state.value.messages.size == 4 }
        assertEquals("How do I start saving?", vm.state.value.messages[2].text)
        assertTrue("saving" in vm.state.value.messages[3].text)
        val reopened = viewModel<MentorViewModel>()
        // Reopening the chat reloads all four messages from the backend.
        waitUntil { reopened.state.value.messages.size == 4 }
        val rotation = scope.launch { vm.rotateTabs() }
        // The paused Robolectric main looper advances only when told to. Four steps of 1600 ms
        // give the rotation 6.4 s of fake time to finish.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)) }
        assertTrue(rotation.isCompleted)
        assertEquals(listOf("", "Review", "Streaks"), vm.tabTitles)
        // The rotation ends on index 3 with the last three titles and with isRotating off.
        assertEquals(3, vm.state.value.tabIndex)
        assertFalse(vm.state.value.isRotating)
    }

    @Test
    fun otherScreensAndRoutesWithUrls() {
        viewModel<InAppSurveyViewModel>()
        viewModel<AppReviewScreenViewModel>()
        // The route is stored in a SavedStateHandle and read back with toRoute, and it must come
        // out equal.
        val web = AppContainer.savedStateHandle(WebViewRoute("https://help.example", "Help")).toRoute<WebViewRoute>()
        assertEquals(WebViewRoute("https://help.example", "Help"), web)
        val pdf = AppContainer.savedStateHandle(ProfileRoute.PdfViewer("https://r.example/1.pdf", "Report")).toRoute<ProfileRoute.PdfViewer>()
        assertEquals("Report", pdf.title)
    }
}
