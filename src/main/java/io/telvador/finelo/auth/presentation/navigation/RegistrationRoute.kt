/*
 * Serializable navigation destinations for registration, including the password recovery screens.
 */
package io.telvador.finelo.auth.presentation.navigation

import navigation.NavRoute
import kotlinx.serialization.Serializable

@Serializable
sealed interface RegistrationRoute : NavRoute {
    /**
     * MainViewModel starts here when no user is signed in but a registration email is saved.
     */
    @Serializable
    data object RegistrationRootRoute : RegistrationRoute

    @Serializable
    data object EmailUsernameScreenRoute : RegistrationRoute

    @Serializable
    data object PasswordScreenRoute : RegistrationRoute

    @Serializable
    data object PasswordRecoveryEmailScreenRoute : RegistrationRoute

    @Serializable
    data object PasswordRecoveryOtpScreenRoute : RegistrationRoute

    companion object Companion
}
