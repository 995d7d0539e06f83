/*
 * Declares the doorman's shell commands. The annotations mark each command as a view or a run
 * command and carry its help text and example. Both run commands return the request's summary
 * after the change, so the shell shows its new status.
 */
package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import net.corda.core.identity.CordaX500Name

/** The doorman's admin shell commands. */
interface DoormanShellCommands : NetworkManagementShellCommands {
    /**
     * Read-only listing that turns each matching request into a RequestSummary.
     */
    @ViewCommand
    @Description("Lists the certificate signing requests in a status: NEW, TICKET_CREATED, APPROVED, REJECTED or DONE.",
            "view requests status: NEW")
    fun requests(status: RequestStatus): List<RequestSummary>

    @RunCommand
    @Description("Approves a NEW request; the signer then issues its certificate, which makes it DONE.",
            "run approve requestId: 0d4b8c6e-5f0a-4a57-9b3e-2f1c7d9e8a10")
    fun approve(requestId: String): RequestSummary

    /**
     * The reason must be one of the listed enum values, and the remark is stored with it.
     */
    @RunCommand
    @Description("Rejects a request with a reason (DUPLICATE_PUBLIC_KEY, DUPLICATE_LEGAL_NAME, INVALID_LEGAL_NAME or REJECTED_BY_USER) and a remark.",
            "run reject requestId: 0d4b8c6e-5f0a-4a57-9b3e-2f1c7d9e8a10, reason: REJECTED_BY_USER, remark: Unknown company")
    fun reject(requestId: String, reason: CertificateSigningRequestRejectionReason, remark: String): RequestSummary
}

/** What the shell shows of a request. */
data class RequestSummary(val requestId: String,
                          val legalName: CordaX500Name?,
                          val status: RequestStatus,
                          val modifiedBy: String?,
                          val rejectionReason: CertificateSigningRequestRejectionReason?,
                          val remark: String?)
