/*
 * Sends analytics events to the backend: each value is turned into a string, and the post runs in
 * a coroutine launched on the injected scope, so callers return at once.
 */
package analytics

import io.telvador.finelo.app.BackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the app's analytics events to the backend without holding up the caller. */
class AnalyticsRepository(
    private val backend: BackendClient,
    private val scope: CoroutineScope,
) {
    /**
     * A null value becomes the string "null". An exception from the post is caught inside the
     * coroutine and goes no further.
     */
    fun logEvent(eventName: String, eventValues: Map<String, Any?> = emptyMap()) {
        val params = eventValues.mapValues { it.value.toString() }
        scope.launch { runCatching { backend.post<Unit, AnalyticsEvent>("analytics/events", AnalyticsEvent(eventName, params)) } }
    }

    /**
     * Shorthand that puts the screen name under the "screen" key.
     */
    fun logEvent(eventName: String, screen: String) = logEvent(eventName, mapOf("screen" to screen))
}

@kotlinx.serialization.Serializable
data class AnalyticsEvent(val name: String, val params: Map<String, String>)
