/*
 * Defines the serializable navigation destinations for certificates. The claiming destination
 * carries ClaimingCertificateArgs, encoded through the companion's type map. The certificates list
 * destination takes no arguments.
 */
package io.telvador.finelo.certificates.presentation.navigation

import certificatenav.ClaimingCertificateArgs
import navigation.NavRoute
import navtype.ArgsNavType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

@Serializable
sealed interface CertificatesRoute : NavRoute {

    @Serializable
    data class ClaimingCertificate(
        val args: ClaimingCertificateArgs,
    ) : CertificatesRoute {

        companion object {
            // Navigation type used to pass the args as JSON
            val typeSerializers = mapOf(typeOf<ClaimingCertificateArgs>() to ArgsNavType(Json))
        }
    }

    @Serializable
    data object CertificatesList : CertificatesRoute
}
