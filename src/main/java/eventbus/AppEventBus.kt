package eventbus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** App-wide events (a lesson done, a purchase made, a profile changed) for every screen that listens. */
class AppEventBus {
    /**
     * Holds up to 64 undelivered events for slow subscribers; there is no replay, so a late
     * subscriber misses earlier posts.
     */
    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    fun post(event: Any) {
        // Never suspends: with no subscriber the event is lost, and with 64 pending it is dropped.
        events.tryEmit(event)
    }

    fun subscribe(scope: CoroutineScope, onEvent: suspend (Any) -> Unit): Job =
        scope.launch { events.collect { onEvent(it) } }
}
