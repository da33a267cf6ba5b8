package io.telvador.finelo.main.presentation.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute

/** Whether the main screen's route treats the user as already activated. */
fun SavedStateHandle.isTreatedAsActivated(): Boolean = toRoute<MainScreenRoute>().treatAsActivated
