/*
 * Reads CompleteQuestParams from the quest update route using that route's type map.
 */
package io.telvador.finelo.quests.presentation.navigation

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import questparams.CompleteQuestParams

internal fun SavedStateHandle.getQuestUpdateArgs(): CompleteQuestParams = toRoute<QuestUpdateRoute>(QuestUpdateRoute.typeMap).args
