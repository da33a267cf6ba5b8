package actionviewmodel

/** A screen base of actions [A], events [E] and state [S] that handles actions in [onAction]. */
abstract class BaseViewModel<A, E, S>(
    initialState: S? = null,
    initial: S? = null,
    initialUiState: S? = null,
) : viewmodel.BaseViewModel<S, E>(initialState, initial, initialUiState) {
    /**
     * Does nothing by default, so a subclass handles actions only if it overrides this.
     */
    open fun onAction(action: A) {}
}
