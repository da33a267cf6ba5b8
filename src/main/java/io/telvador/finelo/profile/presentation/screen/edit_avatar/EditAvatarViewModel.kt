/*
 * Sets up the avatar editing screen state. It starts from fixed defaults for style and colours,
 * then fills in the links and character type from the navigation route arguments once, at
 * creation.
 */
package io.telvador.finelo.profile.presentation.screen.edit_avatar

import analytics.AuthAnalyticsManager

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute

import avatar.AvatarBackgroundColor
import avatar.AvatarColor
import avatar.AvatarStyle

import editavatar.EditAvatarEvent
import editavatar.EditAvatarUiState

import io.telvador.finelo.profile.presentation.navigation.ProfileRoute

import profile.ProfileRepository

import viewmodel.BaseViewModel

class EditAvatarViewModel(
    savedStateHandle: SavedStateHandle,
    private val profileAnalyticsManager: AuthAnalyticsManager,
    private val profileRepository: ProfileRepository,
) : BaseViewModel<EditAvatarUiState, EditAvatarEvent>(
    EditAvatarUiState(true, false, AvatarStyle.StyleOne, AvatarBackgroundColor.White, AvatarColor.Accent)
) {

    init {
        val data = savedStateHandle.toRoute<ProfileRoute.EditAvatar>(
            ProfileRoute.EditAvatar.typeMap
        ).args
        // Only these two fields come from the route; the style and colour defaults set in the
        // constructor are left as they are.
        updateState {
            copy(
                links = data.links,
                characterType = data.characterType
            )
        }
    }

}
