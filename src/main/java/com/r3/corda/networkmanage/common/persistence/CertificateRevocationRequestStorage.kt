package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.api.model.RequestStatus
import net.corda.nodeapi.internal.network.CertificateRevocationRequest

/**
 * Certificate revocation requests, with the same forward-only status rules as the signing requests.
 */
interface CertificateRevocationRequestStorage {
    /**
     * Stores a NEW request and returns its generated id. Without a serial number the certificate is
     * the one issued for the request [CertificateRevocationRequest.csrRequestId] or, failing that, for
     * the legal name; throws when none is found.
     */
    fun saveRevocationRequest(request: CertificateRevocationRequest): String

    fun getRevocationRequest(requestId: String): CertificateRevocationRequestData?

    fun getRevocationRequests(revocationStatus: RequestStatus): Set<CertificateRevocationRequestData>

    /** NEW or TICKET_CREATED becomes APPROVED, and the revocation time is set. */
    fun approveRevocationRequest(requestId: String, approvedBy: String)

    /** NEW, TICKET_CREATED or APPROVED becomes REJECTED; only the remark is stored. */
    fun rejectRevocationRequest(requestId: String, rejectedBy: String, remark: String?)

    /** NEW becomes TICKET_CREATED. */
    fun markRequestTicketCreated(requestId: String)
}
