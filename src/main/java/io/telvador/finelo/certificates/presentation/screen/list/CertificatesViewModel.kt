/*
 * Drives the certificates list screen. It loads certificates on creation, turns user actions into
 * state updates and one-shot effects, and runs repository and analytics calls in coroutines.
 * Tapping a certificate routes by its status to the certificate details, the claiming flow or the
 * course. A confirmed claim runs the repository claim while the claiming flag is shown. A
 * CertificateClaimed action reloads the list and sets a flag that the back effect reports to the
 * previous screen. Analytics calls are launched separately so they don't hold up navigation or
 * state changes.
 */
package io.telvador.finelo.certificates.presentation.screen.list

import android.content.Context
import androidx.lifecycle.viewModelScope
import certificatedata.CertificateRepository
import certificateanalytics.CertificatesAnalyticsManager
import viewmodel.BaseViewModel
import certificateslist.CertificatesAction
import certificateslist.CertificatesEffect
import certificateslist.CertificatesUiState
import certificatemodel.CertificateStatus
import certificatenav.CertificateDetailsArgs
import certificatenav.ClaimingCertificateArgs
import profile.ProfileRepository
import kotlinx.coroutines.launch
import java.text.DecimalFormat

class CertificatesViewModel(
    private val context: Context,
    private val certificateRepository: CertificateRepository,
    private val profileRepository: ProfileRepository,
    private val certificatesAnalyticsManager: CertificatesAnalyticsManager,
    private val numberFormatter: DecimalFormat
) : BaseViewModel<CertificatesUiState, CertificatesEffect>(CertificatesUiState()) {

    /**
     * Set once a claimed certificate triggers a reload, and never reset here. From then on, every
     * back navigation reports the list as reloaded.
     */
    private var isReloading = false

    init {
        updateState { it.copy(isLoading = true) }
        viewModelScope.launch {
            // The initial load passes false, while the reload after a claim passes true.
            val certificates = certificateRepository.getCertificates(false)
            updateState { it.copy(isLoading = false, certificates = certificates) }
        }
    }

    fun onAction(action: CertificatesAction) {
        when (action) {
            CertificatesAction.BackClicked -> {
                val reloaded = isReloading
                sendEffect(CertificatesEffect.NavigateBack(reloaded))
            }

            is CertificatesAction.CertificateClicked -> {
                val certificate = action.certificate
                // Statuses other than the three handled below are ignored.
                when (certificate.status) {
                    is CertificateStatus.Claimed -> {
                        val details = CertificateDetailsArgs(
                            false,
                            certificate.certificateId,
                            certificate.courseId,
                            certificate.courseName,
                            certificate.imageUrl
                        )
                        // The effect is sent before the analytics call is launched, so navigation
                        // doesn't wait on logging.
                        sendEffect(CertificatesEffect.OpenCertificate(details))
                        viewModelScope.launch {
                            certificatesAnalyticsManager.logCertificateOpened(certificate.certificateId)
                        }
                    }

                    is CertificateStatus.Available -> {
                        // Builds claiming arguments from the course with a null third value, and
                        // the name dialog is hidden before the claiming screen opens.
                        val args = ClaimingCertificateArgs(certificate.courseId, certificate.courseName, null)
                        updateState { it.copy(isNameDialogVisible = false) }
                        sendEffect(CertificatesEffect.OpenClaiming(args))
                    }

                    is CertificateStatus.Locked -> {
                        sendEffect(CertificatesEffect.OpenCourse(certificate.courseId, certificate.courseName))
                    }

                    else -> Unit
                }
            }

            is CertificatesAction.ClaimConfirmed -> {
                val args = action.args
                // The claiming flag is set here and reset once the claim completes; the claimed
                // action also resets it once the list has reloaded.
                updateState { it.copy(isClaiming = true) }
                val fullName = action.fullName
                viewModelScope.launch {
                    certificateRepository.claimCertificate(args, fullName)
                    updateState { it.copy(isClaiming = false) }
                }
            }

            is CertificatesAction.CertificateClaimed -> {
                // Marks the list as reloaded before the fetch starts, so a back press during the
                // reload still reports true.
                isReloading = true
                val details = action.details
                val certificateId = details.certificateId
                val courseName = details.courseName
                viewModelScope.launch {
                    certificatesAnalyticsManager.logCertificateClaimed(courseName, certificateId)
                }
                updateState { it.copy(isLoading = true) }
                viewModelScope.launch {
                    val certificates = certificateRepository.getCertificates(true)
                    // Clears both flags in the same update that stores the fresh list. This also
                    // ends a claiming state left set by a confirmation.
                    updateState { it.copy(isLoading = false, isClaiming = false, certificates = certificates) }
                }
            }

            is CertificatesAction.NameChanged -> {
                val certificateId = action.certificateId
                val name = action.name
                viewModelScope.launch {
                    // Fire-and-forget: the UI state isn't updated with the new name here.
                    certificateRepository.renameCertificate(certificateId, name)
                }
            }

            is CertificatesAction.SaveClicked -> {
                val details = action.details
                viewModelScope.launch {
                    certificatesAnalyticsManager.logCertificateShared(details.certificateId, "save")
                }
                // Saving runs in its own coroutine, independent of the analytics call above, so
                // neither one waits for the other.
                viewModelScope.launch {
                    certificateRepository.saveCertificate(details)
                }
            }

            is CertificatesAction.CopyLinkClicked -> {
                val details = action.details
                viewModelScope.launch {
                    certificatesAnalyticsManager.logCertificateShared(details.certificateId, "copy_link")
                }
            }

            is CertificatesAction.ShareResultReceived -> {
                viewModelScope.launch {
                    // The whole action is handed to analytics, which extracts whatever it logs.
                    certificatesAnalyticsManager.logShareResult(action)
                }
            }

            else -> Unit
        }
    }
}
