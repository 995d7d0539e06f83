package com.r3.corda.networkmanage.common.sockets

import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage
import java.security.cert.X509CRL
import java.time.Instant

/**
 * The CRLs the CRL signer reads and stores, backed by the storage.
 */
class StorageCertificateRevocationListRepository(private val crlStorage: CertificateRevocationListStorage) {
    /** Stores [crl] as the issuer's newest list; for the doorman issuer the approved requests it lists become DONE. */
    fun saveCertificateRevocationList(crl: X509CRL, crlIssuer: String, signedBy: String, revokedAt: Instant) =
            crlStorage.saveCertificateRevocationList(crl, crlIssuer, signedBy, revokedAt)
}
