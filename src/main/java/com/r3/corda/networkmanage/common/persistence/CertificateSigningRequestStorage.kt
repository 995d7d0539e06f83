package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.util.UUID

/**
 * Certificate signing requests. Status changes only move forward: approving or rejecting a request
 * that is already approved, rejected or done changes nothing, as does any change for an unknown id.
 */
interface CertificateSigningRequestStorage {
    fun getRequest(requestId: String): CertificateSigningRequest?

    /** The newest request for the public key whose encoded form has this SHA-256 hash. */
    fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest?

    /** NEW or TICKET_CREATED becomes APPROVED. */
    fun approveRequest(requestId: String, approvedBy: String)

    /** NEW, TICKET_CREATED or APPROVED becomes REJECTED; a null reason stores none. */
    fun rejectRequest(requestId: String, rejectedBy: String, rejectionReason: CertificateSigningRequestRejectionReason?, remark: String?)

    /** Stores a NEW request, linked to [pnm] when given, and returns its generated id. */
    fun saveRequest(rawRequest: PKCS10CertificationRequest, pnm: PrivateNetworkGlobalEntity?): String

    fun retrieveRequests(requestStatus: RequestStatus): Set<CertificateSigningRequest>

    /** NEW becomes TICKET_CREATED. */
    fun markRequestTicketCreated(requestId: String)

    /**
     * Links the issued (DONE) requests of [legalName] to the private network [networkId], or to the
     * public network when null. Throws when the name has no issued request or the network is unknown.
     */
    fun addLegalIdentityPrivateNetwork(legalName: CordaX500Name, networkId: UUID?)

    /** Stores the issued certificate path of an APPROVED request, which becomes DONE, modified by [signedBy]. */
    fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String)
}
