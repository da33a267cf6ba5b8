package viewmodel

import kotlinx.coroutines.flow.Flow

/** A screen base whose effects are of one type [E]. */
abstract class BaseViewModel<S, E>(
    initialState: S? = null,
    initial: S? = null,
    initialUiState: S? = null,
) : base.BaseViewModel<S>(initialState, initial, initialUiState) {
    /**
     * Unchecked: the cast never fails here, so an effect of another type fails only where a
     * collector uses it as E.
     */
    @Suppress("UNCHECKED_CAST")
    override val effects: Flow<E> = super.effects as Flow<E>
}
