/*
 * Holds the brokerage screen state, which starts with both flags false and nothing set. On
 * creation it reads the route arguments, starts observing the lesson they name, marks the state as
 * loading and records that the screen opened, each call in its own coroutine on the view model
 * scope.
 */
package io.telvador.finelo.simulator.presentation.screen.brokerage

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import lesson.LessonRepository
import io.telvador.finelo.simulator.presentation.navigation.SimulatorRoute
import kotlinx.coroutines.launch
import base.BaseViewModel
import brokerageanalytics.BrokerageAnalyticsManager
import brokerageui.BrokerageState

internal class BrokerageViewModel(
    savedStateHandle: SavedStateHandle,
    private val lessonRepository: LessonRepository,
    private val brokerageAnalyticsManager: BrokerageAnalyticsManager,
) : BaseViewModel<BrokerageState>(BrokerageState(false, false, null)) {

    /**
     * Property initializers and init blocks run in declaration order, so these arguments are read
     * before init uses their lessonId.
     */
    val args = savedStateHandle.toRoute<SimulatorRoute.BrokerageRoute>(SimulatorRoute.BrokerageRoute.typeMap).args

    init {
        // This runs as a separate launch, so a long suspension while observing the lesson does not
        // delay the loading flag or the screen-opened event.
        viewModelScope.launch {
            brokerageAnalyticsManager.observeLesson(args.lessonId)
        }

        updateState { it.copy(isLoading = true) }
        viewModelScope.launch {
            brokerageAnalyticsManager.trackScreenOpened()
        }
    }
}
