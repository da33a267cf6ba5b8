package io.telvador.finelo.core.presentation

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * The screens' base: the UI state in a StateFlow and one-off effects for one collector. The
 * initial state may be named `initialState`, `initial` or `initialUiState`; the screens' several
 * names for the same acts all lead to [updateState] and [sendEffect].
 */
abstract class BaseViewModel<S>(
    initialState: S? = null,
    initial: S? = null,
    initialUiState: S? = null,
) : ViewModel() {
    /**
     * If none of the three initial states is given, the flow holds null whatever S is; a subclass
     * must pass one.
     */
    @Suppress("UNCHECKED_CAST")
    protected val _state = MutableStateFlow((initialState ?: initial ?: initialUiState) as S)
    val state: StateFlow<S> = _state.asStateFlow()
    /**
     * Both return this, so callers using either name reach the same state and effects.
     */
    val stateHolder: BaseViewModel<S> get() = this
    val store: BaseViewModel<S> get() = this

    /** The current state. */
    val value: S get() = state.value

    /**
     * Effects queue until collected, and each goes to one collector only.
     */
    private val effectChannel = Channel<Any?>(Channel.BUFFERED)
    open val effects: Flow<Any?> = effectChannel.receiveAsFlow()
    val events: Flow<Any?> get() = effects

    /**
     * update may run the reducer more than once under concurrent changes, so reducers must have no
     * side effects. The reducer gets the state both as receiver and argument.
     */
    fun updateState(reducer: S.(S) -> S) = _state.update { it.reducer(it) }

    fun setState(reducer: S.(S) -> S) = updateState(reducer)
    fun update(reducer: S.(S) -> S) = updateState(reducer)
    fun reduce(reducer: S.(S) -> S) = updateState(reducer)
    fun handleAction(reducer: S.(S) -> S) = updateState(reducer)
    fun sendAction(reducer: S.(S) -> S) = updateState(reducer)

    fun sendEvent(reducer: S.(S) -> S) = updateState(reducer)
    fun postEvent(reducer: S.(S) -> S) = updateState(reducer)

    fun sendEffect(effect: Any?) {
        // trySend never suspends; once the buffer is full the effect is dropped.
        effectChannel.trySend(effect)
    }

    fun sendEvent(event: Any?) = sendEffect(event)
    fun emitEvent(event: Any?) = sendEffect(event)
    fun emit(effect: Any?) = sendEffect(effect)
    fun emitAction(action: Any?) = sendEffect(action)
    fun publishEffect(effect: Any?) = sendEffect(effect)
    fun navigate(event: Any?) = sendEffect(event)
    fun postNavigation(navigation: Any?) = sendEffect(navigation)
    fun postEvent(event: Any?) = sendEffect(event)
}
