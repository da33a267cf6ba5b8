package features

import io.telvador.finelo.app.BackendClient

/** Whether the backend has put this user into the test feature. */
class TestFeatureManager(private val backend: BackendClient) {
    suspend fun initialize() {
        // Any failure counts as off; the result goes to the companion flag shared by all
        // instances.
        isEnabled = runCatching { backend.get<TestFeature>("features/test").enabled }.getOrDefault(false)
    }

    fun isEnabled(): Boolean = isEnabled

    companion object {
        /** Whether the test feature is on, once the app has asked the backend. */
        @Volatile
        var isEnabled: Boolean = false
            private set
    }
}

@kotlinx.serialization.Serializable
data class TestFeature(val enabled: Boolean)
