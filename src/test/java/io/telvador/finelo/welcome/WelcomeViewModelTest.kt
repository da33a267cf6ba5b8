/*
 * Checks that a welcome click reaches the backend as a single funnel_welcome_click event carrying
 * the locale's headline and the action given.
 */
package io.telvador.finelo.welcome

import io.telvador.finelo.AppTest
import io.telvador.finelo.welcome.presentation.viewmodel.WelcomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class WelcomeViewModelTest : AppTest() {
    @Test
    fun clickIsLoggedWithTheHeadlineOfTheLocale() {
        run { viewModel<WelcomeViewModel>().trackWelcomeClick("start") }
        waitUntil { backend.events.isNotEmpty() }
        assertEquals(
            """{"name":"funnel_welcome_click","params":{"headline":"Learn to manage your money","action":"start"}}""",
            backend.events.single().toString(),
        )
    }
}
