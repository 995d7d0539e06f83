/*
 * Persists certificate signing requests and moves them from NEW through APPROVED to DONE, or to
 * REJECTED. saveRequest stores the raw PKCS#10 bytes together with a parsed legal name and a
 * SHA-256 hash of the public key. Approve, reject and markRequestTicketCreated share the guarded
 * update helper, which quietly ignores unknown ids and disallowed statuses. putCertificatePath is
 * the only step to DONE, and it throws unless the request is APPROVED. Private-network membership
 * is set either at save time or later by legal name.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.persistence.InvalidPNMException
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateSigningRequestEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseTransaction
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.time.Instant
import java.util.UUID
import javax.security.auth.x500.X500Principal

class PersistentCertificateSigningRequestStorage(private val database: CordaPersistence) : CertificateSigningRequestStorage {
    override fun getRequest(requestId: String): CertificateSigningRequest? = database.transaction {
        find(requestId)?.toCertificateSigningRequest()
    }

    /**
     * Several requests can share a key. The newest by createdAt is returned, or null when none
     * match.
     */
    override fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest? = database.transaction {
        session.createQuery("from CertificateSigningRequestEntity where publicKeyHash = :hash order by createdAt desc",
                CertificateSigningRequestEntity::class.java)
                .setParameter("hash", publicKeyHash.toString())
                .setMaxResults(1)
                .resultList.firstOrNull()?.toCertificateSigningRequest()
    }

    /**
     * Only NEW or TICKET_CREATED requests move to APPROVED; any other status is left as it is.
     */
    override fun approveRequest(requestId: String, approvedBy: String) = update(requestId, approvedBy, RequestStatus.NEW, RequestStatus.TICKET_CREATED) {
        status = RequestStatus.APPROVED
    }

    /**
     * Rejection also works after approval, up to the point where putCertificatePath moves the
     * request to DONE.
     */
    override fun rejectRequest(requestId: String, rejectedBy: String, rejectionReason: CertificateSigningRequestRejectionReason?, remark: String?) =
            update(requestId, rejectedBy, RequestStatus.NEW, RequestStatus.TICKET_CREATED, RequestStatus.APPROVED) {
                status = RequestStatus.REJECTED
                this.rejectionReason = rejectionReason
                this.remark = remark
            }

    override fun saveRequest(rawRequest: PKCS10CertificationRequest, pnm: PrivateNetworkGlobalEntity?): String = database.transaction {
        val entity = CertificateSigningRequestEntity(
                requestId = UUID.randomUUID().toString(),
                legalName = try {
                    CordaX500Name.build(X500Principal(rawRequest.subject.encoded)).toString()
                } catch (e: Exception) {
                    null
                },
                publicKeyHash = SecureHash.sha256(rawRequest.subjectPublicKeyInfo.encoded).toString(),
                requestBytes = rawRequest.encoded,
                privateNetwork = pnm?.let { session.find(PrivateNetworkGlobalEntity::class.java, it.id) ?: throw InvalidPNMException(it.networkId) })
        session.save(entity)
        entity.requestId
    }

    override fun retrieveRequests(requestStatus: RequestStatus): Set<CertificateSigningRequest> = database.transaction {
        session.createQuery("from CertificateSigningRequestEntity where status = :status", CertificateSigningRequestEntity::class.java)
                .setParameter("status", requestStatus)
                .resultList.map { it.toCertificateSigningRequest() }.toSet()
    }

    /**
     * The actor is null, so modifiedBy is left unchanged.
     */
    override fun markRequestTicketCreated(requestId: String) = update(requestId, null, RequestStatus.NEW) {
        status = RequestStatus.TICKET_CREATED
    }

    /**
     * A null networkId detaches every issued request of the name from any private network.
     */
    override fun addLegalIdentityPrivateNetwork(legalName: CordaX500Name, networkId: UUID?) = database.transaction {
        val network = networkId?.let { session.find(PrivateNetworkGlobalEntity::class.java, it.toString()) ?: throw InvalidPNMException(it) }
        val requests = session.createQuery("from CertificateSigningRequestEntity where legalName = :name and status = :status",
                CertificateSigningRequestEntity::class.java)
                .setParameter("name", legalName.toString())
                .setParameter("status", RequestStatus.DONE)
                .resultList
        // Only DONE requests count, so a name with only pending or rejected requests fails with
        // IllegalArgumentException and nothing changes.
        require(requests.isNotEmpty()) { "No certificate has been issued for $legalName" }
        // Every issued request of the name is changed, not only the newest.
        requests.forEach { it.privateNetwork = network }
    }

    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) = database.transaction {
        val entity = requireNotNull(find(requestId)) { "Unknown certificate signing request $requestId" }
        // Unlike update, this throws for a missing request or a wrong status. For example, a
        // second call for the same id fails because the status is then DONE.
        require(entity.status == RequestStatus.APPROVED) { "Certificate signing request $requestId is ${entity.status}, not APPROVED" }
        entity.certPathBytes = certPath.encoded
        // The path and the DONE status are written together, and issuedRequest in the revocation
        // store relies on this when it reads certPathBytes.
        entity.status = RequestStatus.DONE
        entity.modifiedBy = signedBy
        entity.modifiedAt = Instant.now()
    }

    private fun DatabaseTransaction.find(requestId: String) = session.find(CertificateSigningRequestEntity::class.java, requestId)

    /** Applies [change] when the request exists and is in one of [from]. */
    private fun update(requestId: String, by: String?, vararg from: RequestStatus, change: CertificateSigningRequestEntity.() -> Unit) = database.transaction {
        val entity = find(requestId)
        // modifiedBy and modifiedAt change only when the change is actually applied.
        if (entity != null && entity.status in from) {
            entity.change()
            by?.let { entity.modifiedBy = it }
            entity.modifiedAt = Instant.now()
        }
    }
}
