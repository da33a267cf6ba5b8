package features

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the backend has put this user into the test feature. */
class TestFeatureManager(private val backend: BackendClient) {
    private val enabled = MutableStateFlow(false)

    suspend fun initialize() {
        enabled.value = runCatching { backend.get<TestFeature>("features/test").enabled }.getOrDefault(false)
    }

    fun isEnabled(): Boolean = enabled.value
}

@kotlinx.serialization.Serializable
data class TestFeature(val enabled: Boolean)
