/*
 * On each invocation, reads every CSR stored with APPROVED status and hands them to the signer in
 * one batch.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.signer.CertificateSigningRequestSigner

internal class SignApprovedCsrsTask(
        private val signer: CertificateSigningRequestSigner,
        private val server: NetworkManagementServer,
        private val csrStorage: CertificateSigningRequestStorage) : () -> Unit {
    override fun invoke() {
        try {
            // Requests are keyed by requestId; if two share an id, associate keeps the later one.
            csrStorage.retrieveRequests(RequestStatus.APPROVED).associate { it.requestId to it.request }.let(signer::signRequests)
        } catch (e: Exception) {
            NetworkManagementServer.logger.error("Error occurred when signing CSRs: ${e.message}", e)
        }
    }
}
