/*
 * Keeps each published certificate revocation list as encoded bytes, one row per list, and returns
 * the newest list for an issuer by highest id. Saving a doorman list also closes the revocation
 * requests it covers. Approved requests whose serial numbers appear in the list move to DONE,
 * stamped with the signer and the revocation time, in the same transaction as the list row.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.DOORMAN_CRL_ISSUER
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateRevocationListEntity
import com.r3.corda.networkmanage.common.persistence.entity.doorman.CertificateRevocationRequestEntity
import net.corda.nodeapi.internal.persistence.CordaPersistence
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.time.Instant

class PersistentCertificateRevocationListStorage(private val database: CordaPersistence) : CertificateRevocationListStorage {
    /**
     * The newest row wins by id, not by time. The result is null when the issuer has no list, and
     * otherwise the stored bytes are parsed back as an X.509 CRL.
     */
    override fun getCertificateRevocationList(crlIssuer: String): X509CRL? = database.transaction {
        session.createQuery("from CertificateRevocationListEntity where crlIssuer = :issuer order by id desc", CertificateRevocationListEntity::class.java)
                .setParameter("issuer", crlIssuer)
                .setMaxResults(1)
                .resultList.firstOrNull()
                ?.let { CertificateFactory.getInstance("X.509").generateCRL(it.crlBytes.inputStream()) as X509CRL }
    }

    override fun saveCertificateRevocationList(crl: X509CRL, crlIssuer: String, signedBy: String, revokedAt: Instant) = database.transaction {
        session.save(CertificateRevocationListEntity(crlIssuer = crlIssuer, crlBytes = crl.encoded, signedBy = signedBy, revokedAt = revokedAt))
        // orEmpty turns a null revokedCertificates into an empty list. Serials are compared as
        // decimal strings, so serial 255 becomes "255".
        val serialNumbers = crl.revokedCertificates.orEmpty().map { it.serialNumber.toString() }
        // The emptiness check means the IN clause is never bound with no values, and lists from
        // any other issuer never touch requests.
        if (crlIssuer == DOORMAN_CRL_ISSUER && serialNumbers.isNotEmpty()) {
            session.createQuery("from CertificateRevocationRequestEntity where status = :status and certificateSerialNumber in (:serials)",
                    CertificateRevocationRequestEntity::class.java)
                    .setParameter("status", RequestStatus.APPROVED)
                    .setParameterList("serials", serialNumbers)
                    .resultList.forEach {
                        it.status = RequestStatus.DONE
                        it.modifiedBy = signedBy
                        it.modifiedAt = revokedAt
                    }
        }
    }
}
