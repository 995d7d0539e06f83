package com.r3.corda.networkmanage.common.sockets

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import java.security.cert.CertPath

/**
 * The requests the CSR signer reads and the certificate paths it stores, backed by the storage.
 */
class StorageCertificateSigningRequestRepository(private val csrStorage: CertificateSigningRequestStorage) {
    fun getApprovedRequests(): Collection<CertificateSigningRequest> = csrStorage.retrieveRequests(RequestStatus.APPROVED)

    /** Stores the issued path, which makes the request DONE. */
    fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) = csrStorage.putCertificatePath(requestId, certPath, signedBy)
}
