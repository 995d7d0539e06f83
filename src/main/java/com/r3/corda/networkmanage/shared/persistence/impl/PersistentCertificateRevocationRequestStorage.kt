/*
 * Persists certificate revocation requests and moves them through their statuses. A save works out
 * the serial number to revoke, taking it from the request or from the first certificate of the
 * issued signing request, and stores a new row under a random UUID. Approve, reject and
 * markRequestTicketCreated all go through update. update applies a change only when the request
 * exists and is in an allowed status, and otherwise does nothing, without an error.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationRequestStorage
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateRevocationRequestEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateSigningRequestEntity
import com.r3.corda.networkmanage.common.utils.buildCertPath
import net.corda.nodeapi.internal.network.CertificateRevocationRequest
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseTransaction
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.UUID

class PersistentCertificateRevocationRequestStorage(private val database: CordaPersistence) : CertificateRevocationRequestStorage {
    override fun saveRevocationRequest(request: CertificateRevocationRequest): String = database.transaction {
        // When a serial number is given, the signing-request lookup is skipped and csr stays null,
        // so the legal name can then come only from the request.
        val csr = if (request.certificateSerialNumber != null) null else issuedRequest(request)
        // The first certificate in the stored path is taken as the one to revoke. If no DONE
        // signing request is found, or it has no path bytes, an IllegalArgumentException is thrown
        // and nothing is stored.
        val serialNumber = request.certificateSerialNumber
                ?: (csr?.certPathBytes?.let { buildCertPath(it).certificates.first() as X509Certificate })?.serialNumber
                ?: throw IllegalArgumentException("No issued certificate found to revoke for request ${request.csrRequestId ?: request.legalName}")
        // The request's own legal name takes precedence over the one on the signing request, and
        // all other fields keep the entity's defaults.
        val entity = CertificateRevocationRequestEntity(
                requestId = UUID.randomUUID().toString(),
                certificateSerialNumber = serialNumber.toString(),
                legalName = request.legalName?.toString() ?: csr?.legalName,
                reason = request.reason,
                reporter = request.reporter)
        session.save(entity)
        entity.requestId
    }

    override fun getRevocationRequest(requestId: String): CertificateRevocationRequestData? = database.transaction {
        find(requestId)?.toCertificateRevocationRequestData()
    }

    override fun getRevocationRequests(revocationStatus: RequestStatus): Set<CertificateRevocationRequestData> = database.transaction {
        session.createQuery("from CertificateRevocationRequestEntity where status = :status", CertificateRevocationRequestEntity::class.java)
                .setParameter("status", revocationStatus)
                .resultList.map { it.toCertificateRevocationRequestData() }.toSet()
    }

    /**
     * Only NEW or TICKET_CREATED requests can be approved. An unknown id or any other status
     * leaves the row untouched.
     */
    override fun approveRevocationRequest(requestId: String, approvedBy: String) = update(requestId, approvedBy, RequestStatus.NEW, RequestStatus.TICKET_CREATED) {
        status = RequestStatus.APPROVED
        // A revocation time already on the entity is kept; otherwise the moment of approval is
        // used.
        if (revocationTime == null) revocationTime = Instant.now()
    }

    /**
     * Rejection is also allowed from APPROVED, but not from REJECTED or DONE.
     */
    override fun rejectRevocationRequest(requestId: String, rejectedBy: String, remark: String?) =
            update(requestId, rejectedBy, RequestStatus.NEW, RequestStatus.TICKET_CREATED, RequestStatus.APPROVED) {
                status = RequestStatus.REJECTED
                this.remark = remark
            }

    /**
     * The actor is null, so modifiedBy keeps its old value while modifiedAt is still refreshed.
     */
    override fun markRequestTicketCreated(requestId: String) = update(requestId, null, RequestStatus.NEW) {
        status = RequestStatus.TICKET_CREATED
    }

    /** The DONE signing request named by id or, without an id, the newest DONE one of the legal name. */
    private fun DatabaseTransaction.issuedRequest(request: CertificateRevocationRequest): CertificateSigningRequestEntity? {
        val query = if (request.csrRequestId != null) {
            session.createQuery("from CertificateSigningRequestEntity where requestId = :id and status = :status",
                    CertificateSigningRequestEntity::class.java).setParameter("id", request.csrRequestId)
        } else {
            // Rows are ordered newest first by createdAt, so when a name has several DONE requests
            // the latest issued certificate is the one revoked.
            session.createQuery("from CertificateSigningRequestEntity where legalName = :name and status = :status order by createdAt desc",
                    CertificateSigningRequestEntity::class.java).setParameter("name", request.legalName?.toString())
        }
        // Status is bound after the branch because both queries share the :status parameter.
        return query.setParameter("status", RequestStatus.DONE).setMaxResults(1).resultList.firstOrNull()
    }

    private fun DatabaseTransaction.find(requestId: String) = session.find(CertificateRevocationRequestEntity::class.java, requestId)

    /**
     * Runs in its own transaction. The found entity is managed, so whatever change sets is written
     * on commit without an explicit save.
     */
    private fun update(requestId: String, by: String?, vararg from: RequestStatus, change: CertificateRevocationRequestEntity.() -> Unit) = database.transaction {
        val entity = find(requestId)
        if (entity != null && entity.status in from) {
            entity.change()
            by?.let { entity.modifiedBy = it }
            entity.modifiedAt = Instant.now()
        }
    }
}
