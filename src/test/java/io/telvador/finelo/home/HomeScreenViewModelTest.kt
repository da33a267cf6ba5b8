/*
 * Signs in, enables testFeature on the backend and initializes the feature manager before creating
 * the ViewModel. It then checks that the profile balance, an inactive subscription and the feature
 * flag reach the state.
 */
package io.telvador.finelo.home

import io.telvador.finelo.AppTest
import io.telvador.finelo.home.presentation.screen.HomeScreenViewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenViewModelTest : AppTest() {
    @Test
    fun profileSubscriptionAndTestFeatureFillTheState() {
        signIn()
        backend.put("testFeature", JsonObject(mapOf("enabled" to JsonPrimitive(true))))
        // Initialized first, so the ViewModel can find the flag enabled.
        run { container.testFeatureManager.initialize() }
        val vm = viewModel<HomeScreenViewModel>()
        waitUntil { vm.uiState.value.profile != null && vm.uiState.value.subscription != null }
        assertEquals(10_000.0, vm.uiState.value.profile!!.balance, 0.0)
        assertFalse(vm.uiState.value.subscription!!.active)
        assertTrue(vm.uiState.value.isTestFeatureEnabled)
    }
}
