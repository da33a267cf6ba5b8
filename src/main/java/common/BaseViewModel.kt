package common

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * A screen base of state [S], events [E] and actions [A]: [sendAction] applies an action that is
 * a state reducer and hands every action on to [actions].
 */
abstract class BaseViewModel<S, E, A>(
    initialState: S? = null,
    initial: S? = null,
    initialUiState: S? = null,
) : viewmodel.BaseViewModel<S, E>(initialState, initial, initialUiState) {
    private val actionChannel = Channel<A>(Channel.BUFFERED)
    val actions: Flow<A> = actionChannel.receiveAsFlow()

    @Suppress("UNCHECKED_CAST")
    fun sendAction(action: A) {
        // An action that is itself a (S) -> S function is applied to the state before it is
        // forwarded.
        if (action is Function1<*, *>) updateState { (action as (S) -> S)(it) }
        // trySend on a BUFFERED channel drops the action when the buffer is full, even though its
        // state update already ran.
        actionChannel.trySend(action)
    }
}
