/*
 * Declares the profile area's navigation destinations as serializable types for type-safe routes:
 * objects stand for screens without arguments, and data classes carry their arguments in their
 * fields. ChangeEmail and EditAvatar hold custom argument types, so each exposes a typeMap built
 * with NavArg.spec and the default Json, for use when that destination is registered.
 */
package io.telvador.finelo.profile.presentation.navigation

import avatar.EditAvatarArgs
import profileargs.ChangeEmailArgs
import navigation.NavRoute
import navtype.NavArg
import navtype.NavArgumentSpec
import kotlin.reflect.KType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
sealed interface ProfileRoute : NavRoute {
    @Serializable
    data object ProfileRootRoute : ProfileRoute

    @Serializable
    data object ProfileHomeRoute : ProfileRoute

    @Serializable
    data object EditEmailUsername : ProfileRoute

    @Serializable
    data class ChangeEmail(
        val args: ChangeEmailArgs,
    ) : ProfileRoute {
        companion object {
            /**
             * Keyed by the KType of ChangeEmailArgs; PdfViewer, with only String fields, declares
             * no such map.
             */
            val typeMap: Map<KType, NavArgumentSpec> = NavArg.spec<ChangeEmailArgs>(Json)
        }
    }

    @Serializable
    data object EmailUpdated : ProfileRoute

    @Serializable
    data object Settings : ProfileRoute

    @Serializable
    data class EditAvatar(
        val args: EditAvatarArgs,
    ) : ProfileRoute {
        companion object {
            val typeMap: Map<KType, NavArgumentSpec> = NavArg.spec<EditAvatarArgs>(Json)
        }
    }

    @Serializable
    data object AchievementsList : ProfileRoute

    @Serializable
    data class PdfViewer(
        val url: String,
        val title: String,
    ) : ProfileRoute

    @Serializable
    data object UpsellReport : ProfileRoute

    @Serializable
    data object PaymentsHistory : ProfileRoute
}
