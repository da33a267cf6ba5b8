/*
 * Claims a certificate as soon as the view model is created, using the arguments decoded from the
 * claiming route in the saved state. Completion is signalled through a one-shot event stream.
 */
package io.telvador.finelo.certificates.presentation.screen.claiming

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.telvador.finelo.certificates.presentation.navigation.CertificatesRoute
import certificatedata.CertificateRepository
import routing.RouteArgsDecoder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class ClaimingCertificateViewModel(
    savedStateHandle: SavedStateHandle,
    private val repository: CertificateRepository
) : ViewModel() {

    private val args = RouteArgsDecoder.decode(
        state = savedStateHandle,
        routeClass = CertificatesRoute.ClaimingCertificate::class,
        typeSerializers = CertificatesRoute.ClaimingCertificate.typeSerializers
    ).args

    /**
     * A default Channel is rendezvous, so send suspends until a collector of events receives. The
     * Claimed event therefore waits instead of being dropped if the screen isn't collecting yet.
     */
    private val eventChannel = Channel<ClaimingCertificateEvent>()
    val events = eventChannel.receiveAsFlow()

    init {
        viewModelScope.launch {
            repository.claimCertificate(args)
            // Sent only after claimCertificate returns; if the claim throws, no event is emitted.
            eventChannel.send(ClaimingCertificateEvent.Claimed)
        }
    }
}
