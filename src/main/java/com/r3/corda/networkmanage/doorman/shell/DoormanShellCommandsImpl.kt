/*
 * Implements the doorman shell commands over the certificate signing request storage. It records
 * the shell as the user behind each change, then reads the request back to report its current
 * state.
 */
package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage

/** Recorded as the approver or rejecter of the requests changed in the shell. */
private const val SHELL_USER = "Admin shell"

/**
 * onShutdown comes from the owner, so shutdown closes whatever that callback closes.
 */
class DoormanShellCommandsImpl(private val csrStorage: CertificateSigningRequestStorage,
                               private val onShutdown: () -> Unit) : DoormanShellCommands {
    override fun serviceName() = "Doorman"

    override fun shutdown() = onShutdown()

    override fun requests(status: RequestStatus) = csrStorage.retrieveRequests(status).map { it.summary() }

    override fun approve(requestId: String): RequestSummary {
        csrStorage.approveRequest(requestId, SHELL_USER)
        return summary(requestId)
    }

    override fun reject(requestId: String, reason: CertificateSigningRequestRejectionReason, remark: String): RequestSummary {
        csrStorage.rejectRequest(requestId, SHELL_USER, reason, remark)
        return summary(requestId)
    }

    /**
     * Rereads the request after a change so the summary shows the stored status; a missing request
     * gives IllegalArgumentException naming the id.
     */
    private fun summary(requestId: String) = requireNotNull(csrStorage.getRequest(requestId)) { "No request with id $requestId" }.summary()

    /**
     * Copies only the fields the shell displays.
     */
    private fun CertificateSigningRequest.summary() = RequestSummary(requestId, legalName, status, modifiedBy, rejectionReason, remark)
}
