package base

import kotlinx.coroutines.flow.StateFlow

/** The screens' base with the state also readable as [uiState]. */
abstract class BaseViewModel<S>(
    initialState: S? = null,
    initial: S? = null,
    initialUiState: S? = null,
) : io.telvador.finelo.core.presentation.BaseViewModel<S>(initialState, initial, initialUiState) {
    /**
     * Reads state on every access, so it always follows what state returns.
     */
    val uiState: StateFlow<S> get() = state
}
