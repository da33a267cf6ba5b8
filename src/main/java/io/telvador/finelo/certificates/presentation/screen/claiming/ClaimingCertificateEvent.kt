/*
 * The claiming screen's one-off events; Claimed is the only case.
 */
package io.telvador.finelo.certificates.presentation.screen.claiming

sealed interface ClaimingCertificateEvent {
    data object Claimed : ClaimingCertificateEvent
}
